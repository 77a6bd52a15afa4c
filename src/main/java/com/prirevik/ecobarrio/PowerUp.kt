/*
 * A collectible of one PowerUpType at a screen position. Only isActive can change after creation.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset

data class PowerUp(val type: PowerUpType, val position: Offset, var isActive: Boolean = false)
