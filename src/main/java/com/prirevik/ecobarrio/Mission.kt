/*
 * Fixed set of five missions, one for each type, each with a Spanish title, a target count and a
 * coin reward.
 */
package com.prirevik.ecobarrio

val MissionDeck = listOf(
    MissionDefinition(MissionType.COLLECT_BATTERIES, "Recoge 10 baterías", 10, 30),
    MissionDefinition(MissionType.SURVIVE_ROUNDS, "Sobrevive 3 rondas", 3, 45),
    MissionDefinition(MissionType.CLEAN_ECHO_ROUND, "Evita tocar ecos una ronda", 1, 40),
    MissionDefinition(MissionType.USE_GENERATOR, "Usa la planta eléctrica 2 veces", 2, 35),
    MissionDefinition(MissionType.REACH_MULTIPLIER, "Consigue multiplicador x3", 1, 70),
)
