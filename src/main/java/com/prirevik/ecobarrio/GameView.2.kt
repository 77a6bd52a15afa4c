package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private val WindowWarm = Color(0xFFFFD37A)

/**
 * Every position scales with the canvas, so the scene keeps its layout at any size. For example, a
 * 1000 px tall canvas puts the ground line (baseY) at 580.
 */
private fun DrawScope.drawColmadoAndWires(phase: Float, generatorActive: Boolean) {
    val baseY = size.height * 0.58f
    val cX = size.width * 0.06f
    val cW = size.width * 0.28f
    val cH = size.height * 0.18f
    // Colmado (bodega) box
    drawRoundRect(
        color = Color(0xFF121820),
        topLeft = Offset(cX, baseY - cH),
        size = Size(cW, cH),
        cornerRadius = CornerRadius(4f, 4f),
    )
    // Awning
    drawRect(
        brush = Brush.horizontalGradient(listOf(Color(0xFFE53935), Color(0xFFF6F2E8), Color(0xFF1E88E5))),
        topLeft = Offset(cX - 4f, baseY - cH - 18f),
        size = Size(cW + 8f, 20f),
    )
    // Door
    drawRoundRect(
        color = Color(0xFF2A1B10),
        topLeft = Offset(cX + cW * 0.10f, baseY - cH * 0.60f),
        size = Size(cW * 0.30f, cH * 0.60f),
        cornerRadius = CornerRadius(3f, 3f),
    )
    // Window: steady glow with the generator on, otherwise dim and pulsing with the phase
    val window = if (generatorActive) WindowWarm.copy(alpha = 0.82f) else WindowWarm.copy(alpha = 0.28f + 0.16f * phase)
    drawRoundRect(
        color = window,
        topLeft = Offset(cX + cW * 0.50f, baseY - cH * 0.48f),
        size = Size(cW * 0.32f, cH * 0.24f),
        cornerRadius = CornerRadius(4f, 4f),
    )
    // This y sits inside the 20 px awning band, which runs from cH + 18 to cH - 2 above baseY.
    drawLabel("COLMADO", Offset(cX + cW * 0.50f, baseY - cH - 6f), Color(0xFF111820), textSize = 18f, bold = true)
    drawLabel("FRIO", Offset(cX + cW * 0.66f, baseY - cH * 0.33f), Color(0xFF68E1FD).copy(alpha = 0.92f), textSize = 14f, bold = true)

    // Utility poles and wire
    val poleXs = listOf(size.width * 0.39f, size.width * 0.63f, size.width * 0.88f)
    for (px in poleXs) {
        drawLine(
            color = Color(0xFF3B2A1F),
            start = Offset(px, baseY + 28f),
            end = Offset(px, baseY - size.height * 0.28f),
            strokeWidth = 6f,
            cap = StrokeCap.Round,
        )
        // The crossarm sits 0.05 of the height below the pole top.
        drawLine(
            color = Color(0xFF5D4032),
            start = Offset(px - 20f, baseY - size.height * 0.23f),
            end = Offset(px + 20f, baseY - size.height * 0.23f),
            strokeWidth = 5f,
            cap = StrokeCap.Round,
        )
    }
    // Sagging power lines between poles
    repeat(3) { i ->
        val path = Path().apply {
            // Larger i gives a lower wire, and each point shifts by a different step, so the wires
            // never run parallel. The end at 1.02 of the width carries the wire past the right
            // edge.
            moveTo(size.width * 0.02f, baseY - size.height * (0.24f - i * 0.025f))
            cubicTo(
                size.width * 0.30f, baseY - size.height * (0.17f - i * 0.012f),
                size.width * 0.70f, baseY - size.height * (0.32f - i * 0.018f),
                size.width * 1.02f, baseY - size.height * (0.22f - i * 0.020f),
            )
        }
        drawPath(path, color = Color(0xFF050608).copy(alpha = 0.75f), style = Stroke(width = 3f, cap = StrokeCap.Round))
    }
}
