/*
 * Defines the shop's upgrades, one entry per UpgradeType, each with Spanish display text, a level
 * cap and the two numbers that ShopUpgrade.costFor combines into a price.
 */
package com.prirevik.ecobarrio

/**
 * Prices grow linearly. For START_SPEED, costFor gives 45 at level 0, 80 at level 1 and 115 at
 * level 2. START_SHIELD has costStep 0, so it always costs 120.
 */
val ShopCatalog = listOf(
    ShopUpgrade(
        type = UpgradeType.START_SPEED,
        title = "Más velocidad inicial",
        description = "El personaje arranca más ágil en cada partida.",
        maxLevel = 3,
        baseCost = 45,
        costStep = 35,
    ),
    ShopUpgrade(
        type = UpgradeType.FLASHLIGHT_DURATION,
        title = "Linterna más duradera",
        description = "La linterna revela zonas oscuras por más tiempo.",
        maxLevel = 3,
        baseCost = 40,
        costStep = 35,
    ),
    ShopUpgrade(
        type = UpgradeType.MOTOR_DURATION,
        title = "Motor más duradero",
        description = "El impulso de velocidad dura más segundos.",
        maxLevel = 3,
        baseCost = 45,
        costStep = 40,
    ),
    ShopUpgrade(
        type = UpgradeType.START_SHIELD,
        title = "Escudo inicial",
        description = "Empiezas cada partida con un golpe protegido.",
        maxLevel = 1,
        baseCost = 120,
        costStep = 0,
    ),
    ShopUpgrade(
        type = UpgradeType.ROUND_TIME,
        title = "Más tiempo por ronda",
        description = "Cada ronda dura unos segundos extra.",
        maxLevel = 2,
        baseCost = 90,
        costStep = 80,
    ),
)
