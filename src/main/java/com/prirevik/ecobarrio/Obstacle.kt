/*
 * Obstacle state whose position, speed and direction can change in place; speed and direction
 * default to zero.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset

data class Obstacle(
    val type: ObstacleType,
    var position: Offset,
    var speed: Float = 0f,
    var direction: Offset = Offset.Zero,
)
