/*
 * Lists the four kinds of power-up that a PowerUp can carry.
 */
package com.prirevik.ecobarrio

enum class PowerUpType { FLASHLIGHT, GENERATOR, MOTOR, SHIELD }
