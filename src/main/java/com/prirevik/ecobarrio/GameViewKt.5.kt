package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.sin

// Drawing helpers for the motor, the shield, and the effects for round events
// (including radio) and active powers.

private fun DrawScope.drawMotor(center: Offset) {
    drawRoundRect(
        color = Color(0xFF151B20),
        topLeft = center + Offset(-25f, -16f),
        size = Size(48f, 31f),
        cornerRadius = CornerRadius(5f, 5f)
    )
    drawRoundRect(
        color = Color(0xFF6E7C88),
        topLeft = center + Offset(-19f, -12f),
        size = Size(30f, 23f),
        cornerRadius = CornerRadius(4f, 4f)
    )
    repeat(4) { index ->
        drawLine(
            color = Color(0xFF2C343B),
            start = center + Offset(-15f, -7f + index * 5f),
            end = center + Offset(7f, -7f + index * 5f),
            strokeWidth = 2f
        )
    }
    drawCircle(color = Color(0xFFB9C7D2), radius = 8f, center = center + Offset(18f, -1f))
    drawCircle(color = Color(0xFF1C2228), radius = 4f, center = center + Offset(18f, -1f))
    drawLine(
        color = Color(0xFFB9C7D2),
        start = center + Offset(24f, -1f),
        end = center + Offset(34f, -1f),
        strokeWidth = 5f,
        cap = StrokeCap.Round
    )
    drawCircle(color = Color(0xFF5CE1FF).copy(alpha = 0.85f), radius = 4f, center = center + Offset(-22f, -13f))
}

private fun DrawScope.drawShield(center: Offset, phase: Float) {
    val shield = Path().apply {
        moveTo(center.x, center.y - 28f)
        cubicTo(center.x + 24f, center.y - 22f, center.x + 24f, center.y + 2f, center.x, center.y + 30f)
        cubicTo(center.x - 24f, center.y + 2f, center.x - 24f, center.y - 22f, center.x, center.y - 28f)
        close()
    }
    drawPath(
        path = shield,
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFFB6F7FF), Color(0xFF198FA8))
        )
    )
    drawPath(
        path = shield,
        color = Color.White.copy(alpha = 0.55f),
        style = Stroke(width = 3f, join = StrokeJoin.Round)
    )
    // For phase between 0 and 1 the highlight alpha runs from 0.22 to 0.32.
    drawCircle(
        color = Color.White.copy(alpha = 0.22f + phase * 0.10f),
        radius = 11f,
        center = center + Offset(-6f, -9f)
    )
}

private fun DrawScope.drawEventEffects(gameState: GameState, phase: Float) {
    if (gameState.activeRoundEvent?.type == RoundEventType.BLACKOUT) {
        drawRect(Color.Black.copy(alpha = 0.18f))
    }
    if (gameState.activeRoundEvent?.type == RoundEventType.RAIN) {
        repeat(34) { index ->
            val rainX = ((index * 61 + (phase * 120).toInt()) % 100) / 100f * size.width
            val rainY = ((index * 43 + (phase * 160).toInt()) % 100) / 100f * size.height
            drawLine(
                color = Color(0xFF9DD8FF).copy(alpha = 0.22f),
                start = Offset(rainX, rainY),
                end = Offset(rainX - 13f, rainY + 36f),
                strokeWidth = 2f,
                cap = StrokeCap.Round
            )
        }
    }
    if (gameState.activeRoundEvent?.type == RoundEventType.NEIGHBOR_GENERATOR) {
        val center = Offset(size.width * 0.74f, size.height * 0.43f)
        // The glow radius swings between 0.14 and 0.18 of the shorter side and completes one cycle
        // each time phase grows by 1.
        val radius = size.minDimension * (0.16f + sin(phase * PI.toFloat() * 2f) * 0.02f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFFFFD56A).copy(alpha = 0.30f), Color.Transparent),
                center = center,
                radius = radius
            ),
            radius = radius,
            center = center
        )
    }
    if (gameState.isSafeZoneActive) {
        // Pulse runs from 0.94 to 1.06, so the ring radius ranges from about 108 to 122.
        val pulse = 1f + sin(phase * PI.toFloat() * 2f) * 0.06f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF64D37C).copy(alpha = 0.24f),
                    Color(0xFF74E1FF).copy(alpha = 0.10f),
                    Color.Transparent
                ),
                center = gameState.safeZoneCenter,
                radius = 115f * pulse
            ),
            radius = 115f * pulse,
            center = gameState.safeZoneCenter
        )
        // The outline is drawn after the fill with the same radius, so it marks where the gradient
        // fades out.
        drawCircle(Color(0xFF64D37C).copy(alpha = 0.7f), 115f * pulse, gameState.safeZoneCenter, style = Stroke(width = 4f))
    }
    if (gameState.isRadioActive) {
        // Only obstacles with speed above zero get a ring, whose radius swings between 38 and 54.
        gameState.obstacles.filter { it.speed > 0f }.forEach { obstacle ->
            drawCircle(
                color = Color(0xFF68E1FD).copy(alpha = 0.30f),
                radius = 38f + 8f + sin(phase * PI.toFloat() * 2f) * 8f,
                center = obstacle.position,
                style = Stroke(3f)
            )
        }
    }
}

private fun DrawScope.drawActivePowerEffects(gameState: GameState, phase: Float) {
    if (gameState.isGeneratorActive) {
        drawRect(Color(0xFF68E1FD).copy(alpha = 0.07f))
        gameState.echoes.forEach { echo ->
            val radius = (25f * (1.35f + sin(phase * 2f * PI.toFloat()) * 0.08f))
            drawCircle(Color(0xFFB9FCFF).copy(alpha = 0.42f), radius, echo.currentPosition, style = Stroke(3f))
        }
    }
    if (gameState.player.speedMultiplier > 1.2f) {
        repeat(3) { index ->
            drawCircle(
                color = Color(0xFF64D37C).copy(alpha = 0.18f - index * 0.04f),
                radius = 30f * (1.5f + index * 0.35f + phase * 0.25f),
                center = gameState.player.position,
                style = Stroke(3f)
            )
        }
    }
}
