package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.sin

private fun DrawScope.drawFoodBag(center: Offset) {
    val bag = center + Offset(-15f, -17f)
    // The shadow is drawn first and offset so the bag hides all of it except the lower-right edge.
    drawRoundRect(Color(0xFF5B351C), bag + Offset(3f, 4f), Size(34f, 39f), CornerRadius(5f, 5f))
    drawRoundRect(Brush.verticalGradient(listOf(Color(0xFFD69B61), Color(0xFF9F6239))), bag, Size(32f, 39f), CornerRadius(5f, 5f))
    drawLine(Color(0xFF704324), center + Offset(-7f, -14f), center + Offset(-7f, 19f), 2f)
    drawCircle(Color(0xFFF24949), 7f, center + Offset(9f, -10f))
    val leaf = Path().apply {
        moveTo(center.x + 9f, center.y - 17f)
        cubicTo(center.x + 4f, center.y - 22f, center.x + 16f, center.y - 24f, center.x + 14f, center.y - 16f)
        close()
    }
    drawPath(leaf, Color(0xFF4F9D45))
    drawRoundRect(Color(0xFFFFD35E), center + Offset(-3f, -3f), Size(18f, 8f), CornerRadius(7f, 7f))
}

private fun DrawScope.drawGearPart(center: Offset, phase: Float) {
    // Phase 1 rotates the gear a full 360 degrees, so phase 0 and 1 look the same.
    withTransform({
        rotate(phase * 360f, center)
    }) {
        // Eight teeth spaced evenly around the hub
        repeat(8) { tooth ->
            withTransform({
                // 8 teeth times 45 degrees makes one full turn.
                rotate(tooth * 45f, center)
            }) {
                // Each tooth spans 15 to 28 px above the centre. The hub of radius 20 is drawn
                // after the teeth and covers their inner ends, so keep that order.
                drawRoundRect(Color(0xFFB8C0C9), center + Offset(-5f, -28f), Size(10f, 13f), CornerRadius(2f, 2f))
            }
        }
        drawCircle(
            Brush.radialGradient(listOf(Color(0xFFE8EEF2), Color(0xFF6D7782)), center - Offset(7f, 8f), 27f),
            20f,
            center
        )
        drawCircle(Color(0xFF20262C), 8f, center)
        drawCircle(Color(0xFFDCE7ED).copy(alpha = 0.62f), 3f, center - Offset(5f, 5f))
    }
}

private fun DrawScope.drawGoldenBattery(center: Offset, phase: Float) {
    // Halo radius is 52 plus or minus 8 px, so it runs from 44 to 60 and repeats each whole unit
    // of phase; phase 0.25 gives 60, 0.75 gives 44.
    val glow = 44f + 8f + sin(phase * PI.toFloat() * 2f) * 8f
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A3).copy(alpha = 0.45f), Color.Transparent), center, glow),
        glow,
        center
    )
    drawBattery(center, phase)
    drawCircle(Color(0xFFFFF0A3).copy(alpha = 0.88f), 9f, center + Offset(17f, -16f))
    drawLabel("D", center + Offset(17f, -12f), Color(0xFF5C4100), 13f, true)
}

private fun DrawScope.drawBigCoin(center: Offset, phase: Float) {
    // Pulse stays between 0.95 and 1.05, so the halo radius ranges from about 58.9 to 65.1 px.
    val pulse = 1f + sin(phase * PI.toFloat() * 2f) * 0.05f
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFD56A).copy(alpha = 0.40f), Color.Transparent), center, 62f * pulse),
        62f * pulse,
        center
    )
    // The 28 px dark disc sits 2 right and 4 down under the 27 px face, showing as a rim.
    drawCircle(Color(0xFF8B5F13), 28f, center + Offset(2f, 4f))
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFFFFF8C2), Color(0xFFFFB82E), Color(0xFF9F650F)),
            center - Offset(8f, 10f),
            42f
        ),
        27f,
        center
    )
    drawLabel("$", center + Offset(0f, 9f), Color(0xFF5D3B0A), 28f, true)
}

private fun DrawScope.drawBlessedCandle(center: Offset, phase: Float) {
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF7C8).copy(alpha = 0.36f), Color.Transparent), center, 58f),
        58f,
        center
    )
    drawCandle(center, phase)
    drawLine(Color(0xFFFFF7C8), center + Offset(-12f, -43f), center + Offset(12f, -43f), 3f, StrokeCap.Round)
    drawLine(Color(0xFFFFF7C8), center + Offset(0f, -54f), center + Offset(0f, -31f), 3f, StrokeCap.Round)
}
