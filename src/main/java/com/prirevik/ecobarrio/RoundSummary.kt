/*
 * Holds the figures reported after a round is completed.
 */
package com.prirevik.ecobarrio

data class RoundSummary(
    val completedRound: Int,
    val activeEchoes: Int,
    val pointsGained: Int,
    val coinsGained: Int,
    val multiplier: Float
)
