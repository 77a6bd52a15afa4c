/*
 * Holds one mission's type, title, target and coin reward.
 */
package com.prirevik.ecobarrio

data class MissionDefinition(
    val type: MissionType,
    val title: String,
    val target: Int,
    val rewardCoins: Int,
) {
    /**
     * Caps progress at the target, so 12 with a target of 10 reads 10/10.
     */
    fun progressText(progress: Int): String = "${progress.coerceAtMost(target)}/$target"
}
