/*
 * Sound events the game reports; AndroidGameSoundPlayer maps each one to a tone and length.
 */
package com.prirevik.ecobarrio

enum class GameSound {
    COLLECT,
    DAMAGE,
    POWER,
    ROUND_COMPLETE,
    GAME_OVER,
}
