/*
 * The nine achievements; AchievementCatalog holds one definition for each value.
 */
package com.prirevik.ecobarrio

enum class AchievementType {
    FIRST_ROUND,
    FIRST_UPGRADE,
    GOLDEN_BATTERY,
    COMBO_FIVE,
    COMBO_TEN,
    NO_DAMAGE_ROUND,
    ROUND_FIVE,
    ROUND_TEN,
    FIVE_ECHOES,
}
