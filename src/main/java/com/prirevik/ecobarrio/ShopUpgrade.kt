/*
 * Holds one upgrade's text, level cap and linear price: baseCost plus costStep per level.
 */
package com.prirevik.ecobarrio

data class ShopUpgrade(
    val type: UpgradeType,
    val title: String,
    val description: String,
    val maxLevel: Int,
    val baseCost: Int,
    val costStep: Int,
) {
    fun costFor(level: Int): Int = baseCost + costStep * level
}
