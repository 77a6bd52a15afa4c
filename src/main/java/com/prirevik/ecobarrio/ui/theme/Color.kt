/*
 * Opaque ARGB colours (alpha 0xFF) that Theme.kt assigns to the dark Material colour roles.
 */
package com.prirevik.ecobarrio.ui.theme

import androidx.compose.ui.graphics.Color

val EcoNight = Color(0xFF05070E)
val EcoSurface = Color(0xFF101820)
val EcoSurfaceHigh = Color(0xFF162331)
val EcoGold = Color(0xFFFFC857)
val EcoCyan = Color(0xFF68E1FD)
val EcoGreen = Color(0xFF64D37C)
val EcoCoral = Color(0xFFFF7A69)
val EcoInk = Color(0xFFF6F2E8)
val EcoMuted = Color(0xFFB6C0BA)
