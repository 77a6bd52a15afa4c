package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.sin

// Battery, candle and coin drawings, each drawn around a centre point on a DrawScope.
private fun DrawScope.drawBattery(center: Offset, phase: Float) {
    val w = 38f
    val h = 22f
    val top = center - Offset(w / 2f, h / 2f)
    // Drawn first, 3 px wider on every side, so it shows as a dark outline.
    drawRoundRect(Color(0xFF101416), top - Offset(3f, 3f), Size(w + 6f, h + 6f), CornerRadius(7f, 7f))
    drawRoundRect(
        Brush.horizontalGradient(listOf(Color(0xFFB9F27F), Color(0xFF2ECC71))),
        top,
        Size(w, h),
        CornerRadius(6f, 6f)
    )
    drawRoundRect(Color(0xFFE7FFD0).copy(alpha = 0.55f), top + Offset(5f, 4f), Size(12f, 5f), CornerRadius(4f, 4f))
    // Terminal is vertically centred: 7 + 8 / 2 = 11 = h / 2.
    drawRect(Color(0xFF111416), top + Offset(w, 7f), Size(5f, 8f))
    drawLine(Color(0xFF1A5F37), center + Offset(-9f, 0f), center + Offset(9f, 0f), strokeWidth = 2f)
    // Vertical bar thickens with phase: 2 px at phase 0.
    drawLine(Color(0xFF1A5F37), center + Offset(0f, -7f), center + Offset(0f, 7f), strokeWidth = 2f + phase)
}

private fun DrawScope.drawCandle(center: Offset, phase: Float) {
    // Flame sway; the tip moves between -2 and +2 px each whole unit of phase, e.g. phase 0.25
    // gives +2, phase 0.5 gives about 0.
    val wick = sin(PI.toFloat() * phase * 2f) * 2f
    drawRoundRect(
        Brush.verticalGradient(listOf(Color(0xFFFFF4D4), Color(0xFFE4C28A))),
        center + Offset(-9f, -1f),
        Size(18f, 28f),
        CornerRadius(5f, 5f)
    )
    drawRoundRect(Color(0xFFFFFEF7), center + Offset(-7f, 2f), Size(5f, 20f), CornerRadius(4f, 4f))
    drawLine(Color(0xFF2A1B10), center + Offset(0f, -1f), center + Offset(0f, -9f), strokeWidth = 2f, cap = StrokeCap.Round)
    // Gradient radius equals circle radius (32), so the glow fades to transparent exactly at its
    // edge.
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFE58A).copy(alpha = 0.65f), Color.Transparent), center + Offset(wick, -18f), 32f), 32f, center + Offset(wick, -18f))
    val flame = Path().apply {
        // Only the tip follows the sway; the base at y - 7 stays fixed, so the flame bends rather
        // than slides.
        moveTo(center.x + wick, center.y - 34f)
        cubicTo(center.x + 15f, center.y - 20f, center.x + 5f, center.y - 10f, center.x, center.y - 7f)
        cubicTo(center.x - 9f, center.y - 13f, center.x - 8f, center.y - 25f, center.x + wick, center.y - 34f)
        close()
    }
    drawPath(flame, Brush.verticalGradient(listOf(Color(0xFFFFF8A8), Color(0xFFFF8A2B))))
}

private fun DrawScope.drawCoin(center: Offset) {
    // Shadow, 1 px larger and offset down-right, must precede the face.
    drawCircle(Color(0xFF8B5F13), 22f, center + Offset(2f, 3f))
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A3), Color(0xFFFFC233), Color(0xFFB77416)), center - Offset(6f, 8f), 32f),
        21f,
        center
    )
    drawCircle(Color(0xFFFFF7C8).copy(alpha = 0.5f), 7f, center - Offset(6f, 7f))
    val mark = Path().apply {
        moveTo(center.x - 3f, center.y + 8f)
        cubicTo(center.x - 12f, center.y - 4f, center.x - 2f, center.y - 14f, center.x + 10f, center.y - 11f)
        cubicTo(center.x + 11f, center.y + 1f, center.x + 4f, center.y + 7f, center.x - 3f, center.y + 8f)
        close()
    }
    drawPath(mark, Color(0xFF5D8E28).copy(alpha = 0.82f))
    drawLine(Color(0xFF2F5E1E).copy(alpha = 0.7f), center + Offset(-4f, 7f), center + Offset(8f, -10f), strokeWidth = 2f, cap = StrokeCap.Round)
}
