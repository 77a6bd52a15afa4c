/*
 * Lists the five events that RoundEvent and its title() mapping cover.
 */
package com.prirevik.ecobarrio

enum class RoundEventType {
    BLACKOUT,
    LOOSE_DOG,
    NEIGHBOR_GENERATOR,
    BLOCKED_STREET,
    RAIN
}
