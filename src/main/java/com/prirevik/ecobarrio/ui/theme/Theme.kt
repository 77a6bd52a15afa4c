/*
 * Wraps Compose content in MaterialTheme with the shared Typography and one of two fixed colour
 * schemes. The dark scheme is built from the Eco palette in Color.kt, while the light scheme uses
 * its own literal colours. The caller chooses between them with a flag, and nothing here reads the
 * system setting.
 */
package com.prirevik.ecobarrio.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour roles not listed here keep darkColorScheme's library defaults.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = EcoGold,
    onPrimary = Color(0xFF11120F),
    secondary = EcoCyan,
    onSecondary = Color(0xFF061217),
    tertiary = EcoGreen,
    onTertiary = Color(0xFF06140B),
    background = EcoNight,
    onBackground = EcoInk,
    surface = EcoSurface,
    onSurface = EcoInk,
    surfaceVariant = EcoSurfaceHigh,
    onSurfaceVariant = EcoMuted,
    error = EcoCoral,
)

/**
 * Roles not listed here fall back to lightColorScheme's defaults.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF815300),
    onPrimary = Color.White,
    secondary = Color(0xFF00677D),
    onSecondary = Color.White,
    tertiary = Color(0xFF2E6B3D),
    onTertiary = Color.White,
    background = Color(0xFFF8F3E8),
    onBackground = Color(0xFF1D1B16),
    surface = Color(0xFFFFFBF3),
    onSurface = Color(0xFF1D1B16),
    surfaceVariant = Color(0xFFE4DED1),
    onSurfaceVariant = Color(0xFF4C463B),
    error = Color(0xFFB3261E),
)

/**
 * darkTheme defaults to true, so callers get the dark scheme unless they pass false.
 */
@Composable
fun EcoBarrioApagonInfinitoTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
