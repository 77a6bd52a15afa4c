/*
 * One pickup: its kind, movable position and whether it was taken.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset

data class Collectible(
    val type: CollectibleType,
    var position: Offset,
    var isCollected: Boolean = false,
)
