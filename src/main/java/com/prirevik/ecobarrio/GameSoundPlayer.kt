package com.prirevik.ecobarrio

/**
 * The game reports semantic sound events only; implementations map them to
 * actual sounds.
 */
interface GameSoundPlayer {
    fun play(sound: GameSound)

    /**
     * Defaults to nothing, so implementations holding no resources need not override it.
     */
    fun release() = Unit
}
