/*
 * Kinds of obstacle, stored in the type field of Obstacle.
 */
package com.prirevik.ecobarrio

enum class ObstacleType {
    DOG,
    HOLE,
    CAR,
    CABLE,
}
