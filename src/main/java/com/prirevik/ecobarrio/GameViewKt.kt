package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

// Palette — urbano, oscuro, sin verdes brillantes.
private val Asphalt = Color(0xFF17191D)        // calle
private val AsphaltLight = Color(0xFF242831)
private val Sidewalk = Color(0xFF2E3534)
private val LampWarm = Color(0xFFFFC55D)

private fun DrawScope.drawStreetGrid(phase: Float, round: Int) {
    val w = size.width
    val h = size.height
    // The road fills the lower 38 % of the height.
    val horizonY = h * 0.62f
    val roadH = h - horizonY

    // Borde / vereda del horizonte.
    drawRect(
        color = Sidewalk,
        topLeft = Offset(0f, horizonY - 34f),
        size = Size(w, 34f),
    )

    // Calle con perspectiva (gradiente hacia adelante).
    drawRect(
        brush = Brush.verticalGradient(
            listOf(AsphaltLight, Asphalt, Color(0xFF111215)),
            startY = horizonY,
            endY = h,
        ),
        topLeft = Offset(0f, horizonY),
        size = Size(w, roadH),
    )

    // Calle lateral en perspectiva que se ensancha hacia adelante.
    val vanishX = w * 0.42f
    val centerRoadW = w * 0.24f
    val perspective = Path().apply {
        // The side road's top sits 31 % of the height above the horizon and is drawn over the
        // sidewalk band.
        moveTo(vanishX, horizonY - h * 0.31f)
        lineTo(vanishX + centerRoadW, horizonY - h * 0.31f)
        // The bottom edge is 1.53 × centerRoadW wide, against 1 × at the top.
        lineTo(vanishX + centerRoadW * 1.25f, h)
        lineTo(vanishX - centerRoadW * 0.28f, h)
        close()
    }
    drawPath(
        perspective,
        brush = Brush.verticalGradient(
            listOf(Color(0xFF20242B), Color(0xFF111215)),
        ),
    )

    drawLine(
        color = Color(0xFF4D554F).copy(alpha = 0.55f),
        start = Offset(0f, horizonY - 1f),
        end = Offset(w, horizonY - 1f),
        strokeWidth = 3f,
    )

    // Marcas de calle desplazándose según la fase.
    val roadScroll = phase
    repeat(9) { i ->
        val dashW = w * 0.075f
        // Dashes start off the left edge by dashW, so each one slides in and wraps. For example,
        // i=2 and phase 0 give 0.32·w − dashW. Indices 7 and 8 wrap to offsets 0.12 and 0.28.
        val parallaxX = (((i * 0.16f) + roadScroll * 0.045f) % 1f) * w - dashW
        drawRoundRect(
            color = Color(0xFFE8DFB8).copy(alpha = 0.38f),
            topLeft = Offset(parallaxX, horizonY + roadH * 0.45f),
            size = Size(dashW, 5f),
            cornerRadius = CornerRadius(8f, 8f),
        )
    }

    // Marcas centrales de la calle lateral, más gruesas y opacas hacia adelante.
    repeat(7) { i ->
        val y = horizonY + i * roadH / 6f
        // progress runs from 1/7 to 1, so the nearest dash reaches alpha 0.37 and a 5px stroke.
        val progress = (i + 1f) / 7f
        drawLine(
            color = Color(0xFFE8DFB8).copy(alpha = 0.15f + 0.22f * progress),
            start = Offset(vanishX + centerRoadW * 0.5f, y - 14f),
            end = Offset(vanishX + centerRoadW * 0.5f, y + 18f),
            strokeWidth = 2f + 3f * progress,
            cap = StrokeCap.Round,
        )
    }

    // Motas tenues que cambian de lugar con cada ronda.
    repeat(18) { i ->
        val seed = i * 113 + round * 19
        // x moves by 19 % of the width on each round. For example, i=1 and round 0 give seed 113,
        // so x is 0.13·w. y ignores round, so each mote keeps its row.
        val x = (seed % 100) / 100f * w
        val y = horizonY + ((i * 61) % 100) / 100f * roadH
        drawCircle(Color.White.copy(alpha = 0.035f), radius = 1.5f + (i % 4), center = Offset(x, y))
    }
}

private fun DrawScope.drawStreetLights(phase: Float, generatorActive: Boolean) {
    val lightBase = listOf(
        Offset(size.width * 0.13f, size.height * 0.58f),
        Offset(size.width * 0.72f, size.height * 0.56f),
        Offset(size.width * 0.91f, size.height * 0.67f),
    )
    lightBase.forEachIndexed { index, base ->
        // El farol del medio queda casi apagado sin el generador.
        val glow = if (generatorActive || index != 1) 0.62f + 0.12f * phase else 0.22f
        // Each later pole is 1.8 % of the height taller.
        val top = base - Offset(0f, size.height * (0.14f + index * 0.018f))
        drawLine(
            color = Color(0xFF49535C),
            start = base,
            end = top,
            strokeWidth = 5f,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = Color(0xFF68727A),
            start = top,
            end = top + Offset(26f, 6f),
            strokeWidth = 4f,
            cap = StrokeCap.Round,
        )
        // The gradient radius matches the circle radius, so the halo fades to zero exactly at its
        // edge.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(LampWarm.copy(alpha = glow), LampWarm.copy(alpha = 0f)),
                center = top + Offset(30f, 10f),
                radius = size.minDimension * 0.16f,
            ),
            radius = size.minDimension * 0.16f,
            center = top + Offset(30f, 10f),
        )
        drawCircle(LampWarm.copy(alpha = glow), 7f, top + Offset(30f, 10f))
    }
}

private fun DrawScope.drawForegroundVignette() {
    drawRect(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color(0xCC000000)),
            center = Offset(size.width * 0.5f, size.height * 0.55f),
            radius = size.maxDimension * 0.78f,
        ),
    )
}
