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

// Drawing helpers for the street scene: a road pothole and a parked car, both drawn around a given centre.
private val DeepShadow = Color(0xAA000000)

/**
 * Layers paint in call order: shadow, then dark interior, then the rim stroke on top. Each topLeft
 * is minus roughly half its Size, e.g. (-32,-18) with 64x35, so the ovals stay centred on center.
 */
private fun DrawScope.drawPothole(center: Offset) {
    drawOval(DeepShadow, center + Offset(-32f, -18f), Size(64f, 35f))
    drawOval(Color(0xFF050506), center + Offset(-26f, -13f), Size(52f, 24f))
    drawOval(Color(0xFF303338).copy(alpha = 0.75f), center + Offset(-31f, -18f), Size(62f, 34f), style = Stroke(width = 4f))
    val cracks = listOf(
        Offset(-33f, -4f) to Offset(-50f, -13f),
        Offset(19f, -12f) to Offset(39f, -24f),
        Offset(26f, 5f) to Offset(45f, 8f),
        Offset(-6f, 14f) to Offset(-12f, 27f),
    )
    // Each crack starts near the rim and runs outward.
    cracks.forEach { (start, end) ->
        drawLine(Color(0xFF050506).copy(alpha = 0.7f), center + start, center + end, strokeWidth = 2.5f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawParkedCar(center: Offset) {
    drawOval(DeepShadow.copy(alpha = 0.45f), center + Offset(-37f, 17f), Size(74f, 17f))
    drawRoundRect(Color(0xFF651212), center + Offset(-35f, -10f), Size(70f, 28f), CornerRadius(9f))
    drawRoundRect(
        brush = Brush.horizontalGradient(listOf(Color(0xFFD44232), Color(0xFF8B1F19))),
        topLeft = center + Offset(-31f, -18f),
        size = Size(62f, 30f),
        cornerRadius = CornerRadius(11f),
    )
    // Roof base spans x -18..25 on the body's top edge (y-18) and narrows to -7..14 at y-31.
    val roof = Path().apply {
        moveTo(center.x - 18f, center.y - 18f)
        lineTo(center.x - 7f, center.y - 31f)
        lineTo(center.x + 14f, center.y - 31f)
        lineTo(center.x + 25f, center.y - 18f)
        close()
    }
    drawPath(roof, Color(0xFF253748))
    drawLine(Color(0xFF8BA3B5).copy(alpha = 0.40f), center + Offset(-5f, -28f), center + Offset(17f, -20f), strokeWidth = 2f)
    // Wheels are drawn after the body so they overlap its lower edge, and hubs after the tyres.
    drawCircle(Color(0xFF101010), 9f, center + Offset(-22f, 17f))
    drawCircle(Color(0xFF101010), 9f, center + Offset(22f, 17f))
    drawCircle(Color(0xFF5A626B), 4f, center + Offset(-22f, 17f))
    drawCircle(Color(0xFF5A626B), 4f, center + Offset(22f, 17f))
    // Yellow light at +x and red at -x make the car face right.
    drawCircle(Color(0xFFFFE08A).copy(alpha = 0.82f), 4f, center + Offset(33f, -1f))
    drawCircle(Color(0xFFFF7766).copy(alpha = 0.82f), 4f, center + Offset(-33f, -1f))
}
