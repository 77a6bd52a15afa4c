package com.prirevik.ecobarrio

/**
 * Centralized configuration constants for the game.
 * This makes game balancing easier and prevents magic numbers throughout the code.
 */
object GameConstants {
    // Entity Sizes
    const val PLAYER_RADIUS = 30f
    const val ECHO_RADIUS = 25f
    const val COLLECTIBLE_RADIUS = 20f
    const val OBSTACLE_RADIUS = 25f

    // Timing Constants (in milliseconds)
    const val PATH_RECORD_INTERVAL_MS = 55L
    const val RADIO_STOP_DURATION_MS = 4500L
    const val DAMAGE_COOLDOWN_MS = 1050L
    const val ECHO_START_DELAY_MS = 2000L
    const val POWER_UP_DURATION_MS = 5000L
    const val POWER_UP_DURATION_STEP_MS = 1500L
    const val ROUND_TIME_UPGRADE_STEP_MS = 5000L
    const val BLESSED_CANDLE_DURATION_MS = 6000L
    const val SAFE_ZONE_DURATION_MS = 6000L
    const val SURPRISE_EVENT_DURATION_MS = 7000L

    // Movement & Physics
    const val PLAYER_FOLLOW_SPEED = 760f
    const val PLAYER_SPEED_NORMAL = 1.00f
    const val PLAYER_SPEED_FAST = 1.65f
    const val SAFE_ZONE_RADIUS = 115f

    // Scoring
    const val SCORE_COIN = 10
    const val SCORE_CANDLE = 20
    const val SCORE_BATTERY = 50
    const val SCORE_FOOD = 15
    const val SCORE_PART = 100
    const val SCORE_GOLDEN_BATTERY = 350
    const val SCORE_BIG_COIN = 120
    const val SCORE_BLESSED_CANDLE = 90
    const val SCORE_COLMADO_RADIO = 110
    const val SCORE_BARRIO_KEY = 160
    const val SCORE_ROUND_BONUS = 500

    // Combos
    const val COMBO_POINT_STEP = 0.08f
    const val COMBO_COIN_STEP = 0.05f

    // Limits
    const val MAX_ECHOES = 8
    /**
     * 900 points at one every 55 ms cover 49.5 s, slightly more than a 45 s round.
     */
    const val MAX_PATH_POINTS = 900
    const val MAX_LIVES = 3
    const val ROUND_DURATION_MS = 45_000L

    // Rendering Constants
    const val ECHO_ALPHA = 0.4f
    const val ECHO_PUSH_STRENGTH = 24f
    /**
     * 58 sits just beyond the 55 where player (30) and echo (25) radii touch.
     */
    const val ECHO_PUSH_RADIUS = 58f

    // Performance
    const val TARGET_FPS = 60
    const val FRAME_TIME_MS = 16L // ~60 FPS
    const val MIN_UPDATE_INTERVAL_MS = 12L // ~83 fps cap for the simulation
    /**
     * 80 ms is about five 16 ms frames.
     */
    const val MAX_UPDATE_DELTA_MS = 80L
}
