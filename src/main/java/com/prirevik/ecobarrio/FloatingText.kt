/*
 * A short-lived label with text, position, colour and a remaining life of 950 ms.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class FloatingText(
    val text: String,
    var position: Offset,
    var ttlMs: Long = 950L,
    val color: Color = Color.White,
)
