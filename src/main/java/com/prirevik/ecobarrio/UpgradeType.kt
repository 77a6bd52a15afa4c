/*
 * Names each upgrade kind; ShopCatalog has exactly one ShopUpgrade per constant.
 */
package com.prirevik.ecobarrio

enum class UpgradeType {
    START_SPEED,
    FLASHLIGHT_DURATION,
    MOTOR_DURATION,
    START_SHIELD,
    ROUND_TIME,
}
