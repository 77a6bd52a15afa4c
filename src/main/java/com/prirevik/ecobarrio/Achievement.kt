/*
 * Gives each AchievementType exactly one definition, in the enum's order, with its display title
 * and coin reward.
 */
package com.prirevik.ecobarrio

/**
 * Rewards run from 20 to 100 coins. No type appears twice, so a search by type finds at most one
 * entry.
 */
val AchievementCatalog = listOf(
    AchievementDefinition(AchievementType.FIRST_ROUND, "Primera ronda completada", 20),
    AchievementDefinition(AchievementType.FIRST_UPGRADE, "Primera mejora comprada", 30),
    AchievementDefinition(AchievementType.GOLDEN_BATTERY, "Bateria dorada recogida", 45),
    AchievementDefinition(AchievementType.COMBO_FIVE, "Combo x5", 35),
    AchievementDefinition(AchievementType.COMBO_TEN, "Combo x10", 55),
    AchievementDefinition(AchievementType.NO_DAMAGE_ROUND, "Ronda sin dano", 50),
    AchievementDefinition(AchievementType.ROUND_FIVE, "Llegaste a la ronda 5", 60),
    AchievementDefinition(AchievementType.ROUND_TEN, "Llegaste a la ronda 10", 100),
    AchievementDefinition(AchievementType.FIVE_ECHOES, "Sobrevive con 5 ecos activos", 75),
)
