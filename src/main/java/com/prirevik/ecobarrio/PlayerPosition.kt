/*
 * Pairs a screen position with the time offset at which Player sampled it.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset

data class PlayerPosition(val offset: Offset, val timestamp: Long)
