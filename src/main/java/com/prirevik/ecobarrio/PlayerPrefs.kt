/*
 * Persists long-term progress in a private SharedPreferences file: best score and round, coin
 * balance, lifetime counters, the tutorial flag, the current mission, per-type upgrade levels,
 * unlocked achievements and the last daily-reward day. Each getter reads with a default of 0,
 * false or an empty string. Each setter writes asynchronously through apply(). Counters are
 * updated by reading the stored value, adding to it and writing the result back. Upgrade and
 * achievement keys join a prefix with the enum constant's name, so renaming a constant leaves its
 * stored value unreachable.
 */
package com.prirevik.ecobarrio

import android.content.Context
import android.content.SharedPreferences

class PlayerPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("eco_barrio_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_HIGH_SCORE = "high_score"
        private const val KEY_COINS = "coins"
        private const val KEY_TOTAL_COINS = "total_coins_collected"
        private const val KEY_MAX_ROUND = "max_round"
        private const val KEY_TOTAL_ECHOES_AVOIDED = "total_echoes_avoided"
        private const val KEY_GAMES_PLAYED = "games_played"
        private const val KEY_TUTORIAL_SEEN = "tutorial_seen"
        private const val KEY_ACTIVE_MISSION = "active_mission"
        private const val KEY_MISSION_PROGRESS = "mission_progress"
        private const val KEY_UPGRADE_PREFIX = "upgrade_"
        private const val KEY_ACHIEVEMENT_PREFIX = "achievement_"
        private const val KEY_LAST_DAILY_REWARD = "last_daily_reward"
    }

    fun saveHighScore(score: Int) {
        // Only a strictly higher score replaces the stored best; equal or lower scores write
        // nothing.
        if (score > getHighScore()) {
            prefs.edit().putInt(KEY_HIGH_SCORE, score).apply()
        }
    }

    fun getHighScore(): Int = prefs.getInt(KEY_HIGH_SCORE, 0)

    fun getCoins(): Int = prefs.getInt(KEY_COINS, 0)

    fun addCoins(amount: Int) {
        // A negative amount subtracts, but the balance is floored at 0. For example, 5 coins plus
        // -8 stores 0.
        prefs.edit().putInt(KEY_COINS, (getCoins() + amount).coerceAtLeast(0)).apply()
    }

    fun spendCoins(amount: Int): Boolean {
        val current = getCoins()
        // Returns false without writing when the balance is short. For example, with 10 coins,
        // spending 12 fails and spending 10 leaves 0.
        if (current < amount) return false
        prefs.edit().putInt(KEY_COINS, current - amount).apply()
        return true
    }

    fun addTotalCoinsCollected(amount: Int) {
        prefs.edit().putInt(KEY_TOTAL_COINS, getTotalCoinsCollected() + amount).apply()
    }

    fun getTotalCoinsCollected(): Int = prefs.getInt(KEY_TOTAL_COINS, 0)

    fun saveMaxRound(round: Int) {
        // Same rule as the high score: only a larger round is kept.
        if (round > getMaxRound()) {
            prefs.edit().putInt(KEY_MAX_ROUND, round).apply()
        }
    }

    fun getMaxRound(): Int = prefs.getInt(KEY_MAX_ROUND, 0)

    fun addEchoesAvoided(amount: Int) {
        prefs.edit().putInt(KEY_TOTAL_ECHOES_AVOIDED, getTotalEchoesAvoided() + amount).apply()
    }

    fun getTotalEchoesAvoided(): Int = prefs.getInt(KEY_TOTAL_ECHOES_AVOIDED, 0)

    fun addGamePlayed() {
        prefs.edit().putInt(KEY_GAMES_PLAYED, getGamesPlayed() + 1).apply()
    }

    fun getGamesPlayed(): Int = prefs.getInt(KEY_GAMES_PLAYED, 0)

    fun hasSeenTutorial(): Boolean = prefs.getBoolean(KEY_TUTORIAL_SEEN, false)

    fun markTutorialSeen() {
        prefs.edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply()
    }

    fun getActiveMissionIndex(): Int = prefs.getInt(KEY_ACTIVE_MISSION, 0)

    fun getMissionProgress(): Int = prefs.getInt(KEY_MISSION_PROGRESS, 0)

    /**
     * Index and progress go through one editor, so both values are applied together.
     */
    fun saveMission(index: Int, progress: Int) {
        prefs.edit()
            .putInt(KEY_ACTIVE_MISSION, index)
            .putInt(KEY_MISSION_PROGRESS, progress)
            .apply()
    }

    fun getUpgradeLevel(type: UpgradeType): Int =
        prefs.getInt(KEY_UPGRADE_PREFIX + type.name, 0)

    fun setUpgradeLevel(type: UpgradeType, level: Int) {
        prefs.edit().putInt(KEY_UPGRADE_PREFIX + type.name, level).apply()
    }

    fun isAchievementUnlocked(type: AchievementType): Boolean =
        prefs.getBoolean(KEY_ACHIEVEMENT_PREFIX + type.name, false)

    fun unlockAchievement(type: AchievementType) {
        prefs.edit().putBoolean(KEY_ACHIEVEMENT_PREFIX + type.name, true).apply()
    }

    fun getLastDailyRewardDay(): String =
        prefs.getString(KEY_LAST_DAILY_REWARD, "") ?: ""

    fun setLastDailyRewardDay(day: String) {
        prefs.edit().putString(KEY_LAST_DAILY_REWARD, day).apply()
    }
}
