package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

private val DeepShadow = Color(0xAA000000)

private fun DrawScope.drawDarkZones(
    phase: Float,
    flashlightActive: Boolean,
    blackoutActive: Boolean,
    blessedCandleActive: Boolean,
    playerPosition: Offset
) {
    val lightActive = flashlightActive || blessedCandleActive
    // Holding a light during a blackout brings darkness back to the normal 0.42. The light alone
    // drops it to 0.1, and a blackout without light deepens it to 0.64.
    val darkAlpha = when {
        blackoutActive && lightActive -> 0.42f
        blackoutActive -> 0.64f
        lightActive -> 0.1f
        else -> 0.42f
    }
    val zones = listOf(
        Offset(size.width * 0.18f, size.height * 0.44f) to size.minDimension * 0.18f,
        Offset(size.width * 0.55f, size.height * 0.33f) to size.minDimension * 0.2f,
        Offset(size.width * 0.84f, size.height * 0.52f) to size.minDimension * 0.16f,
        Offset(size.width * 0.3f, size.height * 0.79f) to size.minDimension * 0.15f
    )
    // Each later zone is 8% wider than its base radius, so the fourth is 1.24x. The gradient and
    // circle share that radius, so the fade ends exactly at the circle's edge.
    zones.forEachIndexed { index, (center, radius) ->
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.Black.copy(alpha = darkAlpha), Color.Transparent),
                center = center,
                radius = radius * (1f + index * 0.08f)
            ),
            radius = radius * (1f + index * 0.08f),
            center = center
        )
    }
    if (lightActive) {
        // One full pulse per unit of phase, ranging from 0.93 to 1.07.
        val pulse = 1f + sin(3.1415927f * phase * 2f) * 0.07f
        val warm = Color(if (blessedCandleActive) 0xFFFFD76A else 0xFFFFF0B8)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    warm.copy(alpha = 0.34f),
                    Color(0xFF68E1FD).copy(alpha = 0.12f),
                    Color.Transparent
                ),
                center = playerPosition,
                radius = size.minDimension * 0.34f * pulse
            ),
            radius = size.minDimension * (if (blessedCandleActive) 0.4f * pulse else pulse * 0.34f),
            center = playerPosition
        )
    }
}

private fun DrawScope.drawEcho(center: Offset, phase: Float, frozen: Boolean) {
    // A negative coordinate means there is no echo, so nothing is drawn.
    if (center.x < 0f || center.y < 0f) return
    // The ring radius swings between 18 and 32 around 25.
    val pulse = 25f + sin(3.1415927f * phase * 2f) * 7f
    val fill = if (frozen) Color(0xFF74E1FF) else Color(0xFF93F7FF)
    val ring = if (frozen) Color(0xFFB9FCFF) else Color(0xFF53D7EA)
    // The outer glow stays 18 beyond the ring, between 36 and 50.
    drawCircle(fill.copy(alpha = if (frozen) 0.2f else 0.1f), pulse + 18f, center)
    drawCircle(fill.copy(alpha = if (frozen) 0.62f else 0.4f), 25f, center)
    drawCircle(Color.White.copy(alpha = 0.2f), 8.75f, center - Offset(6f, 7f))
    drawCircle(ring.copy(alpha = if (frozen) 0.9f else 0.55f), pulse, center, style = Stroke(2.4f))
    if (frozen) {
        drawLine(Color.White.copy(alpha = 0.75f), center + Offset(-16f, -2f), center + Offset(16f, -2f), 2.4f, StrokeCap.Round)
        drawLine(Color.White.copy(alpha = 0.75f), center + Offset(-6f, -15f), center + Offset(7f, 13f), 2.4f, StrokeCap.Round)
    }
}

private fun DrawScope.drawCollectible(collectible: Collectible, phase: Float) {
    val center = collectible.position
    // The halo and shadow go down before the icon so the icon sits on top.
    drawIconHalo(center, 20f, phase)
    when (collectible.type) {
        CollectibleType.BATTERY -> drawBattery(center, phase)
        CollectibleType.CANDLE -> drawCandle(center, phase)
        CollectibleType.COIN -> drawCoin(center)
        CollectibleType.FOOD -> drawFoodBag(center)
        CollectibleType.PART -> drawGearPart(center, phase)
        CollectibleType.GOLDEN_BATTERY -> drawGoldenBattery(center, phase)
        CollectibleType.BIG_COIN -> drawBigCoin(center, phase)
        CollectibleType.BLESSED_CANDLE -> drawBlessedCandle(center, phase)
        CollectibleType.COLMADO_RADIO -> drawColmadoRadio(center, phase)
        CollectibleType.BARRIO_KEY -> drawBarrioKey(center, phase)
    }
}

private fun DrawScope.drawObstacle(obstacle: Obstacle, phase: Float) {
    when (obstacle.type) {
        ObstacleType.DOG -> drawStreetDog(obstacle.position, phase)
        ObstacleType.HOLE -> drawPothole(obstacle.position)
        ObstacleType.CAR -> drawParkedCar(obstacle.position)
        ObstacleType.CABLE -> drawLooseCable(obstacle.position, phase)
    }
}

private fun DrawScope.drawPowerUp(powerUp: PowerUp, phase: Float) {
    val center = powerUp.position
    // The glow radius runs from 35 to 49 as phase advances.
    val glow = 42f + sin(3.1415927f * phase * 2f) * 7f
    // The glow is drawn first so the icon paints over it.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF95F7FF).copy(alpha = 0.28f), Color.Transparent),
            center = center,
            radius = glow
        ),
        radius = glow,
        center = center
    )
    when (powerUp.type) {
        PowerUpType.FLASHLIGHT -> drawFlashlight(center)
        PowerUpType.GENERATOR -> drawGenerator(center)
        PowerUpType.MOTOR -> drawMotor(center)
        PowerUpType.SHIELD -> drawShield(center, phase)
    }
}

private fun DrawScope.drawIconHalo(center: Offset, radius: Float, phase: Float) {
    // The halo spans 1.53x to 1.77x the radius, so 30.6 to 35.4 for a radius of 20.
    val pulse = radius * (1.65f + sin(3.1415927f * phase * 2f) * 0.12f)
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFFF1B0).copy(alpha = 0.22f), Color.Transparent),
            center = center,
            radius = pulse
        ),
        radius = pulse,
        center = center
    )
    // The shadow is 1.7 radii wide, centred under the icon and 0.78 radii below it.
    drawOval(
        color = DeepShadow.copy(alpha = 0.3f),
        topLeft = center + Offset(-radius * 0.85f, radius * 0.78f),
        size = Size(radius * 1.7f, radius * 0.38f)
    )
}
