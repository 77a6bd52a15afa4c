/*
 * Models an active round event whose remaining time can be counted down in place. title() maps
 * each RoundEventType to its Spanish display text. Because the when is exhaustive, adding a type
 * needs a new branch there.
 */
package com.prirevik.ecobarrio

data class RoundEvent(
    val type: RoundEventType,
    val title: String,
    var timeLeftMs: Long
)

fun RoundEventType.title(): String = when (this) {
    RoundEventType.BLACKOUT -> "Apagon total"
    RoundEventType.LOOSE_DOG -> "Perro suelto"
    RoundEventType.NEIGHBOR_GENERATOR -> "Vecino prende planta"
    RoundEventType.BLOCKED_STREET -> "Calle bloqueada"
    RoundEventType.RAIN -> "Lluvia repentina"
}
