/*
 * Kinds of mission; MissionDeck holds exactly one entry for each.
 */
package com.prirevik.ecobarrio

enum class MissionType {
    COLLECT_BATTERIES,
    SURVIVE_ROUNDS,
    CLEAN_ECHO_ROUND,
    USE_GENERATOR,
    REACH_MULTIPLIER,
}
