package com.prirevik.ecobarrio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput

private val NightTop = Color(0xFF05070E)
private val NightMid = Color(0xFF101A24)
private val Asphalt = Color(0xFF17191D)
private val AsphaltLight = Color(0xFF242831)
private val Sidewalk = Color(0xFF2E3534)
private val WindowWarm = Color(0xFFFFD37A)
private val LampWarm = Color(0xFFFFC55D)
private val DeepShadow = Color(0xAA000000)

@Composable
fun GameView(gameState: GameState) {
    // Animation phase in [0, 1), cycling every 2.4 seconds of elapsed round time
    val phase = ((gameState.currentRoundDurationMs - gameState.timeLeftMs).coerceAtLeast(0L) % 2400L) / 2400f

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Gestures are keyed on Unit, so this detector is not restarted when GameView
                // recomposes with a different gameState. Drag start also moves the player, so the
                // player jumps to where the finger lands.
                detectDragGestures(
                    onDragStart = { offset ->
                        gameState.movePlayerTo(offset)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        gameState.movePlayerTo(change.position)
                    }
                )
            }
    ) {
        val currentRound = gameState.currentRound
        val activeEvent = gameState.activeRoundEvent
        val isGeneratorActive = gameState.isGeneratorActive || activeEvent?.type == RoundEventType.NEIGHBOR_GENERATOR
        val isFlashlightActive = gameState.isFlashlightActive
        val hasBlackout = activeEvent?.type == RoundEventType.BLACKOUT

        drawBarrioBackground(
            phase = phase,
            round = currentRound,
            generatorActive = isGeneratorActive,
            flashlightActive = isFlashlightActive,
            blackoutActive = hasBlackout,
            blessedCandleActive = gameState.isBlessedCandleActive,
            playerPosition = gameState.player.position
        )

        // Draw order sets layering: dark zones are the last background step, so echoes, items,
        // obstacles and the player drawn after them are not dimmed, and the damage flash goes over
        // everything.
        gameState.echoes.forEach { echo ->
            drawEcho(echo.currentPosition, phase, gameState.isGeneratorActive)
        }

        gameState.collectibles.forEach { collectible ->
            drawCollectible(collectible, phase)
        }

        gameState.obstacles.forEach { obstacle ->
            drawObstacle(obstacle, phase)
        }

        gameState.powerUps.forEach { powerUp ->
            drawPowerUp(powerUp, phase)
        }

        drawEventEffects(gameState, phase)
        drawActivePowerEffects(gameState, phase)
        drawPlayer(
            center = gameState.player.position,
            shielded = gameState.player.isShielded,
            flashlightActive = gameState.isFlashlightActive,
            recentlyHit = gameState.damageCooldownLeftMs > 0L,
            phase = phase
        )
        drawFloatingTexts(gameState.floatingTexts)
        drawDamageFlash(gameState.damageCooldownLeftMs)
    }
}

private fun DrawScope.drawBarrioBackground(
    phase: Float,
    round: Int,
    generatorActive: Boolean,
    flashlightActive: Boolean,
    blackoutActive: Boolean,
    blessedCandleActive: Boolean,
    playerPosition: Offset
) {
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(NightTop, NightMid, Color(0xFF101317)),
            startY = 0f,
            endY = size.height
        )
    )

    drawStars(phase)
    drawMoon()
    drawDistantHomes(phase, generatorActive)
    drawColmadoAndWires(phase, generatorActive)
    drawStreetGrid(phase, round)
    drawStreetLights(phase, generatorActive)
    drawForegroundVignette()
    drawDarkZones(phase, flashlightActive, blackoutActive, blessedCandleActive, playerPosition)
}

private fun DrawScope.drawStars(phase: Float) {
    repeat(38) { index ->
        val x = (size.width * ((index * 79) % 100) / 100f)
        // (index * 47) % 38 lies in 0..37, which keeps stars between 3% and 40% of the height;
        // index 1 gives 9, so 12%.
        val y = (size.height * ((index * 47) % 38) / 100f + size.height * 0.03f)
        // The value can reach 0.35 + 0.25 + 0.32 = 0.92 when phase is near 1 and index % 5 == 4,
        // so alpha is capped at 0.9.
        val twinkle = 0.35f + 0.25f * phase + 0.08f * (index % 5)
        drawCircle(
            color = Color.White.copy(alpha = twinkle.coerceAtMost(0.9f)),
            radius = 0.9f + (index % 3) * 0.55f,
            center = Offset(x, y)
        )
    }
}

private fun DrawScope.drawMoon() {
    val moonCenter = Offset(size.width * 0.83f, size.height * 0.12f)
    drawCircle(
        color = Color(0xFFFFF4C8).copy(alpha = 0.2f),
        radius = size.minDimension * 0.07f,
        center = moonCenter
    )
    drawCircle(
        color = Color(0xFFFFF1B5),
        radius = size.minDimension * 0.032f,
        center = moonCenter
    )
    // A sky-coloured disc offset over the bright one hides most of it and leaves a crescent.
    drawCircle(
        color = NightTop.copy(alpha = 0.85f),
        radius = size.minDimension * 0.03f,
        center = moonCenter + Offset(size.minDimension * 0.015f, -size.minDimension * 0.006f)
    )
}

private fun DrawScope.drawDistantHomes(phase: Float, generatorActive: Boolean) {
    val skyline = size.height * 0.31f
    val homeWidth = size.width / 7f

    // Eight homes 1/7 of the width apart, starting a quarter home to the left, overrun both screen
    // edges. The last one ends near 7.63 widths.
    repeat(8) { index ->
        val x = index * homeWidth - homeWidth * 0.25f
        val height = size.height * (0.12f + (index % 4) * 0.028f)
        val y = skyline - height

        drawRect(
            color = Color(if (index % 2 == 0) 0xFF1B2430 else 0xFF20242A),
            topLeft = Offset(x, y),
            size = Size(homeWidth * 0.88f, height)
        )

        // The roof begins 3px left of the wall and ends at 0.91 against the wall's 0.88, so it
        // overhangs both sides.
        val roof = Path().apply {
            moveTo(x - 3f, y)
            lineTo(x + homeWidth * 0.44f, y - height * 0.23f)
            lineTo(x + homeWidth * 0.91f, y)
            close()
        }
        drawPath(roof, Color(0xFF11171E))

        val windowAlpha = if (generatorActive) 0.75f else 0.28f + phase * 0.12f
        repeat(2) { windowRow ->
            repeat(2) { windowCol ->
                val lit = (index + windowRow + windowCol) % 3 != 0 || generatorActive
                if (lit) {
                    drawRoundRect(
                        color = WindowWarm.copy(alpha = windowAlpha),
                        topLeft = Offset(x + homeWidth * (0.20f + windowCol * 0.31f), y + height * (0.30f + windowRow * 0.27f)),
                        size = Size(homeWidth * 0.12f, height * 0.13f),
                        cornerRadius = CornerRadius(3f, 3f)
                    )
                }
            }
        }
    }
}
