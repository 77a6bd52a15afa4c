/*
 * Sound player that ignores every play request and produces no sound.
 */
package com.prirevik.ecobarrio

object NoOpSoundPlayer : GameSoundPlayer {
    override fun play(sound: GameSound) = Unit
}
