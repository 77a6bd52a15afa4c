/*
 * The kinds of pickup a Collectible can be, ten in all.
 */
package com.prirevik.ecobarrio

enum class CollectibleType {
    BATTERY, CANDLE, COIN, FOOD, PART, GOLDEN_BATTERY, BIG_COIN, BLESSED_CANDLE, COLMADO_RADIO, BARRIO_KEY
}
