/*
 * Lists every screen the app can show, one constant per destination.
 */
package com.prirevik.ecobarrio

enum class Screen {
    MENU,
    GAME,
    HOW_TO_PLAY,
    HIGH_SCORE,
    SHOP,
    MISSIONS,
    ACHIEVEMENTS,
    STATS,
    ROUND_SUMMARY,
    GAME_OVER
}
