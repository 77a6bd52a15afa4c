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
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.sin

private val DeepShadow = Color(0xAA000000)

// GameView drawing helpers: the loose cable, the flashlight
// and the generator, each drawn on a DrawScope around a center point.
private fun DrawScope.drawLooseCable(center: Offset, phase: Float) {
    // Sag swings between 11 and 19 px (15 ± 4); phase advances one full cycle per 1.0, so phase
    // 0.25 gives the deepest sag of 19.
    val sag = 15f + sin(phase * PI.toFloat() * 2f) * 4f
    val path = Path().apply {
        moveTo(center.x - 42f, center.y - 10f)
        quadraticTo(center.x, center.y + sag, center.x + 42f, center.y - 7f)
    }
    // Strokes go widest first so each narrower one lands on top, giving a shadow, then a dark
    // core, then a faint highlight.
    drawPath(path, DeepShadow.copy(alpha = 0.55f), style = Stroke(width = 11f, cap = StrokeCap.Round))
    drawPath(path, Color(0xFF111111), style = Stroke(width = 6f, cap = StrokeCap.Round))
    drawPath(path, Color(0xFF6CD8FF).copy(alpha = 0.34f), style = Stroke(width = 2f, cap = StrokeCap.Round))
    // Small spark crosses along the sagging cable
    for (index in -1..1) {
        // (index + 1) % 2 is 0, 1, 0 for index -1, 0, 1, so only the middle cross is lifted 9 px.
        // With sag 15 the outer crosses sit 5.25 px below center and the middle one 3.75 px above.
        val point = center + Offset(index * 18f, sag * 0.35f - (index + 1) % 2 * 9f)
        drawLine(Color(0xFFFFF6A8), point + Offset(-5f, -5f), point + Offset(4f, 4f), strokeWidth = 2f, cap = StrokeCap.Round)
        drawLine(Color(0xFFFFF6A8), point + Offset(4f, -5f), point + Offset(-4f, 5f), strokeWidth = 2f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawFlashlight(center: Offset) {
    val angle = -18f
    // The -18 degree rotation about center also applies to the beam, so body and light tilt
    // together.
    withTransform({ rotate(angle, center) }) {
        drawRoundRect(Color(0xFF1B232B), center + Offset(-22f, -8f), Size(36f, 16f), CornerRadius(6f))
        drawRoundRect(Color(0xFF6C7A86), center + Offset(10f, -11f), Size(17f, 22f), CornerRadius(4f))
        drawCircle(Color(0xFFFFEFB5), 7f, center + Offset(28f, 0f))
        val beam = Path().apply {
            moveTo(center.x + 30f, center.y - 8f)
            lineTo(center.x + 64f, center.y - 25f)
            lineTo(center.x + 64f, center.y + 25f)
            lineTo(center.x + 30f, center.y + 8f)
            close()
        }
        drawPath(beam, Color(0xFFFFEFB5).copy(alpha = 0.22f))
    }
}

private fun DrawScope.drawGenerator(center: Offset) {
    // The dark body is drawn first and larger, so it shows as a rim around the gradient panel,
    // thicker at left and bottom.
    drawRoundRect(Color(0xFF111418), center + Offset(-25f, -17f), Size(52f, 38f), CornerRadius(7f))
    drawRoundRect(
        Brush.verticalGradient(listOf(Color(0xFFFFB95F), Color(0xFFD36F20))),
        center + Offset(-22f, -16f),
        Size(48f, 34f),
        CornerRadius(6f),
    )
    drawRoundRect(Color(0xFF242A31), center + Offset(-12f, -7f), Size(25f, 16f), CornerRadius(4f))
    repeat(3) { line ->
        drawLine(Color(0xFF6B7177), center + Offset(-8f, -2f + line * 5f), center + Offset(9f, -2f + line * 5f), strokeWidth = 2f, cap = StrokeCap.Round)
    }
    // The handle is drawn after the body so it overlaps the top edge.
    drawLine(Color(0xFF252B32), center + Offset(-15f, -24f), center + Offset(18f, -24f), strokeWidth = 5f, cap = StrokeCap.Round)
    drawLine(Color(0xFF252B32), center + Offset(-15f, -24f), center + Offset(-20f, -13f), strokeWidth = 5f, cap = StrokeCap.Round)
    drawLine(Color(0xFF252B32), center + Offset(18f, -24f), center + Offset(23f, -12f), strokeWidth = 5f, cap = StrokeCap.Round)
    val bolt = Path().apply {
        moveTo(center.x + 15f, center.y - 9f)
        lineTo(center.x + 6f, center.y + 4f)
        lineTo(center.x + 15f, center.y + 4f)
        lineTo(center.x + 9f, center.y + 17f)
        lineTo(center.x + 25f, center.y - 1f)
        lineTo(center.x + 16f, center.y - 1f)
        close()
    }
    drawPath(bolt, Color(0xFFFFF18D))
}
