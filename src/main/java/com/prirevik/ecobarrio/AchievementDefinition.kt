/*
 * Pairs an achievement type with its shown title and coin reward.
 */
package com.prirevik.ecobarrio

data class AchievementDefinition(
    val type: AchievementType,
    val title: String,
    val rewardCoins: Int,
)
