/*
 * Draws the whole game screen on a Compose Canvas from a GameState and turns drag gestures into
 * player moves. GameView works out one animation phase from the elapsed round time and passes it
 * to most drawing helpers, so halos, bobbing, flames and pulses share one 2.4-second cycle.
 * Drawing runs back to front: the street scene and its dark zones, then echoes, collectibles,
 * obstacles and power-ups, then event and power overlays, the player, floating texts and last the
 * red damage flash. Each later call paints over the earlier ones. The helpers are DrawScope
 * extensions that read only their parameters, GameConstants and the canvas size, and keep nothing
 * between frames. Text is drawn through the Android native canvas with a Paint.
 */
package com.prirevik.ecobarrio

import android.graphics.Paint
import android.graphics.Typeface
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.PI
import kotlin.math.sin

// Palette — urbano, oscuro, sin verdes brillantes.
private val NightTop = Color(0xFF05070E)
private val NightMid = Color(0xFF101A24)
private val Asphalt = Color(0xFF17191D)        // calle
private val AsphaltLight = Color(0xFF242831)
private val Sidewalk = Color(0xFF2E3534)
private val WindowWarm = Color(0xFFFFD37A)
private val LampWarm = Color(0xFFFFC55D)
/**
 * Only drawPothole uses this colour as it is. Every other use calls copy(alpha = ...), which
 * replaces the 0xAA alpha instead of multiplying it, so DeepShadow.copy(alpha = 0.3f) is plain
 * black at 30%.
 */
private val DeepShadow = Color(0xAA000000)

@Composable
fun GameView(gameState: GameState) {
    // Animation phase in [0, 1), cycling every 2.4 seconds of elapsed round time
    val phase = ((gameState.currentRoundDurationMs - gameState.timeLeftMs).coerceAtLeast(0L) % 2400L) / 2400f

    // The draw block reads gameState directly each time it runs. Nothing is cached between frames,
    // so the picture depends only on the state and phase at that moment.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Because pointerInput is keyed on Unit, this detector starts once and is not
                // restarted on recomposition. onDragStart moves the player to the touch-down
                // point, so a drag starts at the finger without waiting for the first movement.
                // onDrag consumes each change so enclosing gesture handlers do not also react to
                // it, then follows the pointer's position inside the canvas.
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
        // The background treats the neighbour-generator event like the generator power-up, with
        // lit windows and a bright middle lamp. Echoes, the cyan tint and the echo rings read
        // gameState.isGeneratorActive alone, so during the event echoes do not get the frozen
        // look.
        val isGeneratorActive = gameState.isGeneratorActive || activeEvent?.type == RoundEventType.NEIGHBOR_GENERATOR
        val isFlashlightActive = gameState.isFlashlightActive
        val hasBlackout = activeEvent?.type == RoundEventType.BLACKOUT

        // The player position is passed so that the flashlight or candle light pool, drawn inside
        // the background pass, is centred on the player.
        drawBarrioBackground(
            phase = phase,
            round = currentRound,
            generatorActive = isGeneratorActive,
            flashlightActive = isFlashlightActive,
            blackoutActive = hasBlackout,
            blessedCandleActive = gameState.isBlessedCandleActive,
            playerPosition = gameState.player.position
        )

        // Echoes come before collectibles, obstacles and power-ups, so those items cover an echo
        // wherever they overlap it.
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

        // These overlays come after the items and before the player. The blackout tint, rain and
        // generator tint darken or streak the items but never the player sprite.
        drawEventEffects(gameState, phase)
        drawActivePowerEffects(gameState, phase)
        // recentlyHit stays true while the damage cooldown runs, and it swaps the body gradient to
        // reds for that time.
        drawPlayer(
            center = gameState.player.position,
            shielded = gameState.player.isShielded,
            flashlightActive = gameState.isFlashlightActive,
            recentlyHit = gameState.damageCooldownLeftMs > 0L,
            phase = phase
        )
        // Texts and then the damage flash come last, so the red flash also tints the floating
        // texts.
        drawFloatingTexts(gameState.floatingTexts)
        drawDamageFlash(gameState.damageCooldownLeftMs)
    }
}

/**
 * Paints the street scene back to front. The sky gradient covers the whole canvas first, then the
 * stars, moon, far houses, the shop with its poles and wires, the street, the lamps and the
 * vignette. The dark zones and the player's light pool go last so they shade or brighten
 * everything beneath them.
 */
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
    // The 38 stars come from fixed index arithmetic rather than randomness, so every frame puts
    // them in the same places and only their brightness changes.
    repeat(38) { index ->
        val x = (size.width * ((index * 79) % 100) / 100f)
        // (index * 47) % 38 lies in 0..37, so the stars stay between 3% and 40% of the height.
        // Index 3 gives 141 % 38 = 27, so y = 0.27h + 0.03h = 0.30h.
        val y = (size.height * ((index * 47) % 38) / 100f + size.height * 0.03f)
        // The alpha ranges from 0.35 up to 0.92 (index % 5 = 4 at phase near 1), and the cap below
        // limits it to 0.9. Radii take the three values 0.9, 1.45 and 2.0.
        val twinkle = 0.35f + 0.25f * phase + 0.08f * (index % 5)
        drawCircle(
            color = Color.White.copy(alpha = twinkle.coerceAtMost(0.9f)),
            radius = 0.9f + (index % 3) * 0.55f,
            center = Offset(x, y)
        )
    }
}

/**
 * Builds a crescent from three discs: a faint wide glow, the bright disc, and a sky-coloured disc
 * shifted up and right that covers most of the bright disc and leaves a thin sliver.
 */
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
    drawCircle(
        color = NightTop.copy(alpha = 0.85f),
        radius = size.minDimension * 0.03f,
        center = moonCenter + Offset(size.minDimension * 0.015f, -size.minDimension * 0.006f)
    )
}

private fun DrawScope.drawDistantHomes(phase: Float, generatorActive: Boolean) {
    // skyline is the common bottom edge of every house.
    val skyline = size.height * 0.31f
    // Each slot is one seventh of the width, but there are eight houses. The first starts a
    // quarter slot left of the screen, so the row overhangs both edges.
    val homeWidth = size.width / 7f

    repeat(8) { index ->
        val x = index * homeWidth - homeWidth * 0.25f
        // Heights repeat every four houses: 0.12h, 0.148h, 0.176h and 0.204h. Index 3, for
        // example, gives 0.12 + 3 * 0.028 = 0.204 of the height.
        val height = size.height * (0.12f + (index % 4) * 0.028f)
        val y = skyline - height

        drawRect(
            color = Color(if (index % 2 == 0) 0xFF1B2430 else 0xFF20242A),
            topLeft = Offset(x, y),
            size = Size(homeWidth * 0.88f, height)
        )

        // The roof triangle starts 3 px left of the wall, peaks at 44% of the slot width and rises
        // 23% of the wall height above the wall top.
        val roof = Path().apply {
            moveTo(x - 3f, y)
            lineTo(x + homeWidth * 0.44f, y - height * 0.23f)
            lineTo(x + homeWidth * 0.91f, y)
            close()
        }
        drawPath(roof, Color(0xFF11171E))

        // Without the generator the windows are dim and brighten with the phase, from 0.28 to
        // 0.40. With it they are a steady 0.75.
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

private fun DrawScope.drawColmadoAndWires(phase: Float, generatorActive: Boolean) {
    // baseY is the shop's ground line. The shop, labels and poles are all placed relative to it.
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
    // drawLabel centres text horizontally on x and uses y as the text baseline. The sign baseline
    // sits 6 px above the box top, inside the 20 px awning strip that starts 18 px above it.
    drawLabel("COLMADO", Offset(cX + cW * 0.50f, baseY - cH - 6f), Color(0xFF111820), textSize = 18f, bold = true)
    drawLabel("FRIO", Offset(cX + cW * 0.66f, baseY - cH * 0.33f), Color(0xFF68E1FD).copy(alpha = 0.92f), textSize = 14f, bold = true)

    // Utility poles and wire
    val poleXs = listOf(size.width * 0.39f, size.width * 0.63f, size.width * 0.88f)
    // Each pole runs from 28 px below the ground line up to 0.28h above it. Its crossarm, 40 px
    // wide, sits at 0.23h above the ground line.
    for (px in poleXs) {
        drawLine(
            color = Color(0xFF3B2A1F),
            start = Offset(px, baseY + 28f),
            end = Offset(px, baseY - size.height * 0.28f),
            strokeWidth = 6f,
            cap = StrokeCap.Round,
        )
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

/**
 * Darkens four fixed spots of the scene with radial shadows, with strength set by the blackout
 * event and by any active light source. When a light is active it then adds a warm pool around the
 * player.
 */
private fun DrawScope.drawDarkZones(
    phase: Float,
    flashlightActive: Boolean,
    blackoutActive: Boolean,
    blessedCandleActive: Boolean,
    playerPosition: Offset
) {
    val lightActive = flashlightActive || blessedCandleActive
    // A light only softens a blackout back to the normal 0.42. Without a blackout the same light
    // cuts the shadows to 0.1, and a blackout without light deepens them to 0.64.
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
    // Each later zone is 8% larger than its base radius per index step. The fourth zone, for
    // example, reaches 0.15 * 1.24 = 0.186 of the smaller screen side. Every shadow fades from
    // darkAlpha at its centre to transparent at its edge.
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
        // pulse swings the pool size between 0.93 and 1.07 once per phase cycle.
        val pulse = 1f + sin(PI.toFloat() * phase * 2f) * 0.07f
        // The blessed candle gives a yellower pool than the flashlight.
        val warm = Color(if (blessedCandleActive) 0xFFFFD76A else 0xFFFFF0B8)
        // The gradient fades to transparent at 0.34 × pulse of the smaller side. The circle is
        // that size for the flashlight and 0.4 × pulse for the candle.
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

/**
 * frozen switches the echo to the generator look: a brighter fill and ring, a stronger halo and
 * two white crossing strokes.
 */
private fun DrawScope.drawEcho(center: Offset, phase: Float, frozen: Boolean) {
    // An echo with a negative x or y coordinate is not drawn at all.
    if (center.x < 0f || center.y < 0f) return
    // The outline ring breathes 7 px either side of ECHO_RADIUS, and the faint halo drawn below it
    // is always 18 px wider than the ring.
    val pulse = GameConstants.ECHO_RADIUS + sin(PI.toFloat() * phase * 2f) * 7f
    val fill = if (frozen) Color(0xFF74E1FF) else Color(0xFF93F7FF)
    val ring = if (frozen) Color(0xFFB9FCFF) else Color(0xFF53D7EA)
    drawCircle(fill.copy(alpha = if (frozen) 0.2f else 0.1f), pulse + 18f, center)
    drawCircle(fill.copy(alpha = if (frozen) 0.62f else GameConstants.ECHO_ALPHA), GameConstants.ECHO_RADIUS, center)
    // This small white disc, offset up and left of the centre, acts as a highlight on the body.
    drawCircle(Color.White.copy(alpha = 0.2f), 8.75f, center - Offset(6f, 7f))
    drawCircle(ring.copy(alpha = if (frozen) 0.9f else 0.55f), pulse, center, style = Stroke(2.4f))
    if (frozen) {
        drawLine(Color.White.copy(alpha = 0.75f), center + Offset(-16f, -2f), center + Offset(16f, -2f), 2.4f, StrokeCap.Round)
        drawLine(Color.White.copy(alpha = 0.75f), center + Offset(-6f, -15f), center + Offset(7f, 13f), 2.4f, StrokeCap.Round)
    }
}

private fun DrawScope.drawCollectible(collectible: Collectible, phase: Float) {
    // Every collectible gets the same halo and ground shadow, sized from COLLECTIBLE_RADIUS,
    // before its type-specific icon is drawn on top.
    val center = collectible.position
    drawIconHalo(center, GameConstants.COLLECTIBLE_RADIUS, phase)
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
    // Only the dog and the cable receive the phase, so potholes and cars are drawn without
    // animation.
    when (obstacle.type) {
        ObstacleType.DOG -> drawStreetDog(obstacle.position, phase)
        ObstacleType.HOLE -> drawPothole(obstacle.position)
        ObstacleType.CAR -> drawParkedCar(obstacle.position)
        ObstacleType.CABLE -> drawLooseCable(obstacle.position, phase)
    }
}

private fun DrawScope.drawPowerUp(powerUp: PowerUp, phase: Float) {
    val center = powerUp.position
    // The glow radius swings between 35 and 49 px. Power-ups all share this cyan glow, whatever
    // their type.
    val glow = 42f + sin(PI.toFloat() * phase * 2f) * 7f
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
    // The halo radius swings between 1.53 and 1.77 times the given radius. The flat shadow oval
    // below sits just under the item's bottom edge.
    val pulse = radius * (1.65f + sin(PI.toFloat() * phase * 2f) * 0.12f)
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFFF1B0).copy(alpha = 0.22f), Color.Transparent),
            center = center,
            radius = pulse
        ),
        radius = pulse,
        center = center
    )
    drawOval(
        color = DeepShadow.copy(alpha = 0.3f),
        topLeft = center + Offset(-radius * 0.85f, radius * 0.78f),
        size = Size(radius * 1.7f, radius * 0.38f)
    )
}

private fun DrawScope.drawFoodBag(center: Offset) {
    // bag is the top-left corner of the bag body. The darker rectangle drawn 3–4 px lower and
    // right serves as its shadow.
    val bag = center + Offset(-15f, -17f)
    drawRoundRect(Color(0xFF5B351C), bag + Offset(3f, 4f), Size(34f, 39f), CornerRadius(5f, 5f))
    drawRoundRect(Brush.verticalGradient(listOf(Color(0xFFD69B61), Color(0xFF9F6239))), bag, Size(32f, 39f), CornerRadius(5f, 5f))
    drawLine(Color(0xFF704324), center + Offset(-7f, -14f), center + Offset(-7f, 19f), 2f)
    drawCircle(Color(0xFFF24949), 7f, center + Offset(9f, -10f))
    // The leaf is a single closed cubic curve between two points just above the red fruit.
    val leaf = Path().apply {
        moveTo(center.x + 9f, center.y - 17f)
        cubicTo(center.x + 4f, center.y - 22f, center.x + 16f, center.y - 24f, center.x + 14f, center.y - 16f)
        close()
    }
    drawPath(leaf, Color(0xFF4F9D45))
    drawRoundRect(Color(0xFFFFD35E), center + Offset(-3f, -3f), Size(18f, 8f), CornerRadius(7f, 7f))
}

private fun DrawScope.drawGearPart(center: Offset, phase: Float) {
    // The whole gear turns once per phase cycle, one full turn every 2.4 seconds.
    withTransform({
        rotate(phase * 360f, center)
    }) {
        // Eight teeth spaced evenly around the hub
        repeat(8) { tooth ->
            withTransform({
                // Each tooth is the same rectangle rotated a further 45°, so eight teeth close the
                // full circle. A tooth spans 15 to 28 px from the centre, so the 20 px hub covers
                // its inner part and about 8 px stands out.
                rotate(tooth * 45f, center)
            }) {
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
    // The glow radius swings between 44 and 60 px, wider than the normal halo.
    val glow = 52f + sin(phase * PI.toFloat() * 2f) * 8f
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A3).copy(alpha = 0.45f), Color.Transparent), center, glow),
        glow,
        center
    )
    drawBattery(center, phase)
    drawCircle(Color(0xFFFFF0A3).copy(alpha = 0.88f), 9f, center + Offset(17f, -16f))
    // The letter baseline sits 4 px below the badge centre, which puts the letter roughly in the
    // middle of the 9 px badge.
    drawLabel("D", center + Offset(17f, -12f), Color(0xFF5C4100), 13f, true)
}

private fun DrawScope.drawBigCoin(center: Offset, phase: Float) {
    // pulse only scales the outer glow, between 0.95 and 1.05. The coin itself stays a fixed 27 px
    // disc.
    val pulse = 1f + sin(phase * PI.toFloat() * 2f) * 0.05f
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFD56A).copy(alpha = 0.40f), Color.Transparent), center, 62f * pulse),
        62f * pulse,
        center
    )
    // This darker disc, shifted 2 px right and 4 px down, forms the coin's rim shadow.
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
    // The baseline is 9 px below the centre so that the 28 px sign looks vertically centred on the
    // coin.
    drawLabel("$", center + Offset(0f, 9f), Color(0xFF5D3B0A), 28f, true)
}

private fun DrawScope.drawBlessedCandle(center: Offset, phase: Float) {
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF7C8).copy(alpha = 0.36f), Color.Transparent), center, 58f),
        58f,
        center
    )
    drawCandle(center, phase)
    // These two strokes form a cross above the flame. The horizontal bar at 43 px above the centre
    // crosses the vertical one, which runs from 54 to 31 px above it.
    drawLine(Color(0xFFFFF7C8), center + Offset(-12f, -43f), center + Offset(12f, -43f), 3f, StrokeCap.Round)
    drawLine(Color(0xFFFFF7C8), center + Offset(0f, -54f), center + Offset(0f, -31f), 3f, StrokeCap.Round)
}

private fun DrawScope.drawColmadoRadio(center: Offset, phase: Float) {
    // pulse moves the signal ring between 30 and 42 px.
    val pulse = sin(PI.toFloat() * phase * 2f) * 6f
    drawCircle(
        color = Color(0xFF68E1FD).copy(alpha = 0.22f),
        radius = 36f + pulse,
        center = center,
        style = Stroke(width = 3f)
    )
    drawRoundRect(
        color = Color(0xFF151A1F),
        topLeft = center + Offset(-26f, -17f),
        size = Size(52f, 34f),
        cornerRadius = CornerRadius(7f, 7f)
    )
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF7B8794), Color(0xFF333D46))),
        topLeft = center + Offset(-22f, -14f),
        size = Size(44f, 28f),
        cornerRadius = CornerRadius(6f, 6f)
    )
    drawCircle(
        color = Color(0xFF101316),
        radius = 9f,
        center = center + Offset(-11f, 1f)
    )
    for (i in 0..2) {
        drawLine(
            color = Color(0xFFB9FCFF),
            start = center + Offset(4f, -7f + i * 7f),
            end = center + Offset(18f, -7f + i * 7f),
            strokeWidth = 2f,
            cap = StrokeCap.Round
        )
    }
    // This diagonal stroke rises up and to the right from the radio's top edge as an antenna.
    drawLine(
        color = Color(0xFFB9FCFF),
        start = center + Offset(13f, -15f),
        end = center + Offset(25f, -30f),
        strokeWidth = 3f,
        cap = StrokeCap.Round
    )
}

private fun DrawScope.drawBarrioKey(center: Offset, phase: Float) {
    // glow scales the green halo between 0.92 and 1.08 of 58 px.
    val glow = 1f + sin(PI.toFloat() * phase * 2f) * 0.08f
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF64D37C).copy(alpha = 0.35f), Color.Transparent),
            center = center,
            radius = 58f * glow
        ),
        radius = 58f * glow,
        center = center
    )
    // The key is drawn lying along the x axis and then tilted 24° against the rotation direction.
    withTransform({
        rotate(degrees = -24f, pivot = center)
    }) {
        // The dark disc under the gold ring makes the bow of the key look hollow.
        drawCircle(
            color = Color(0xFF0D1512),
            radius = 15f,
            center = center + Offset(-16f, 0f)
        )
        drawCircle(
            color = Color(0xFFFFD56A),
            radius = 12f,
            center = center + Offset(-16f, 0f),
            style = Stroke(width = 6f)
        )
        drawLine(
            color = Color(0xFFFFD56A),
            start = center + Offset(-3f, 0f),
            end = center + Offset(31f, 0f),
            strokeWidth = 8f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color(0xFFFFD56A),
            start = center + Offset(18f, 0f),
            end = center + Offset(18f, 13f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color(0xFFFFD56A),
            start = center + Offset(29f, 0f),
            end = center + Offset(29f, 10f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
    }
}

private fun DrawScope.drawStreetDog(center: Offset, phase: Float) {
    // bob lifts and drops the body, head, ear and eye by up to 1.4 px.
    val bob = sin(PI.toFloat() * phase * 2f) * 1.4f
    drawOval(
        color = DeepShadow.copy(alpha = 0.46f),
        topLeft = center + Offset(-29f, 20f),
        size = Size(62f, 14f)
    )
    // The tops of the legs move with bob but their feet do not, so the legs stretch and shrink
    // while the shadow stays on the ground.
    drawOval(
        brush = Brush.verticalGradient(listOf(Color(0xFF8B5A31), Color(0xFF4E2B18))),
        topLeft = center + Offset(-25f, -2f + bob),
        size = Size(44f, 24f)
    )
    drawCircle(
        color = Color(0xFF70421F),
        radius = 13f,
        center = center + Offset(22f, -4f + bob)
    )
    val ear = Path().apply {
        moveTo(center.x + 16f, center.y - 14f + bob)
        lineTo(center.x + 11f, center.y - 29f + bob)
        lineTo(center.x + 27f, center.y - 16f + bob)
        close()
    }
    drawPath(ear, color = Color(0xFF5D331B))
    drawCircle(
        color = Color(0xFF111111),
        radius = 2.5f,
        center = center + Offset(26f, -7f + bob)
    )
    drawLine(
        color = Color(0xFF4E2B18),
        start = center + Offset(-22f, 11f + bob),
        end = center + Offset(-29f, 27f),
        strokeWidth = 5f,
        cap = StrokeCap.Round
    )
    drawLine(
        color = Color(0xFF4E2B18),
        start = center + Offset(4f, 12f + bob),
        end = center + Offset(3f, 29f),
        strokeWidth = 5f,
        cap = StrokeCap.Round
    )
    // This stroke is the tail, pointing up and back from the rear of the body.
    drawLine(
        color = Color(0xFF8B5A31),
        start = center + Offset(-24f, 1f + bob),
        end = center + Offset(-39f, -10f + bob),
        strokeWidth = 6f,
        cap = StrokeCap.Round
    )
}

/**
 * Draws the ground half of the scene below a horizon at 62% of the height: a kerb strip, the main
 * road, a side street in perspective, moving lane dashes and faint specks.
 */
private fun DrawScope.drawStreetGrid(phase: Float, round: Int) {
    val w = size.width
    val h = size.height
    val horizonY = h * 0.62f
    // roadH is the road height from the horizon down to the bottom of the canvas.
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
    // The side street is a trapezoid that widens towards the viewer. On a 1000 px-wide canvas its
    // top runs from x = 420 to 660 at 0.31h, and its bottom from 352.8 to 720. The trapezoid top
    // lies above the horizon, where the houses and shop later paint over it.
    val perspective = Path().apply {
        moveTo(vanishX, horizonY - h * 0.31f)
        lineTo(vanishX + centerRoadW, horizonY - h * 0.31f)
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
        // Each dash's start is a fraction of the width that wraps at 1. For i = 7, 1.12 % 1 =
        // 0.12. The phase term slides every dash by at most 4.5% of the width before it jumps back
        // when the phase wraps, and subtracting dashW lets a dash start partly off the left edge.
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
        // progress runs from 1/7 for the mark at the horizon to 1 for the one at the bottom edge.
        // The marks' alpha therefore grows from about 0.18 to 0.37, and their stroke width from
        // about 2.4 to 5 px.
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
        // Only x depends on the round, so the specks slide sideways between rounds but keep their
        // rows. For i = 1 in round 2, seed = 113 + 38 = 151, so x = 0.51w.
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
        // Each lamp post is taller than the one before by 1.8% of the height.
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
        // The light pool and the 7 px bulb both sit at the end of the arm. The pool fades from the
        // bulb's alpha to nothing over 0.16 of the smaller screen side.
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
    // The centre just below the middle stays clear while the corners darken up to black at 0.8
    // alpha, reached at 0.78 of the larger screen side.
    drawRect(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color(0xCC000000)),
            center = Offset(size.width * 0.5f, size.height * 0.55f),
            radius = size.maxDimension * 0.78f,
        ),
    )
}

// Battery, candle and coin drawings, each drawn around a centre point on a DrawScope.
private fun DrawScope.drawBattery(center: Offset, phase: Float) {
    // The body is 38 × 22 px centred on the point. top is its top-left corner.
    val w = 38f
    val h = 22f
    val top = center - Offset(w / 2f, h / 2f)
    // The dark rectangle 3 px larger on every side acts as the outline.
    drawRoundRect(Color(0xFF101416), top - Offset(3f, 3f), Size(w + 6f, h + 6f), CornerRadius(7f, 7f))
    drawRoundRect(
        Brush.horizontalGradient(listOf(Color(0xFFB9F27F), Color(0xFF2ECC71))),
        top,
        Size(w, h),
        CornerRadius(6f, 6f)
    )
    drawRoundRect(Color(0xFFE7FFD0).copy(alpha = 0.55f), top + Offset(5f, 4f), Size(12f, 5f), CornerRadius(4f, 4f))
    // The terminal sticks out from the right end, halfway down the body.
    drawRect(Color(0xFF111416), top + Offset(w, 7f), Size(5f, 8f))
    drawLine(Color(0xFF1A5F37), center + Offset(-9f, 0f), center + Offset(9f, 0f), strokeWidth = 2f)
    // The vertical stroke of the plus sign thickens from 2 to 3 px over each phase cycle and snaps
    // back when the phase wraps.
    drawLine(Color(0xFF1A5F37), center + Offset(0f, -7f), center + Offset(0f, 7f), strokeWidth = 2f + phase)
}

private fun DrawScope.drawCandle(center: Offset, phase: Float) {
    // wick sways the flame tip and its glow up to 2 px left or right. The candle body stays still.
    val wick = sin(PI.toFloat() * phase * 2f) * 2f
    drawRoundRect(
        Brush.verticalGradient(listOf(Color(0xFFFFF4D4), Color(0xFFE4C28A))),
        center + Offset(-9f, -1f),
        Size(18f, 28f),
        CornerRadius(5f, 5f)
    )
    drawRoundRect(Color(0xFFFFFEF7), center + Offset(-7f, 2f), Size(5f, 20f), CornerRadius(4f, 4f))
    drawLine(Color(0xFF2A1B10), center + Offset(0f, -1f), center + Offset(0f, -9f), strokeWidth = 2f, cap = StrokeCap.Round)
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFE58A).copy(alpha = 0.65f), Color.Transparent), center + Offset(wick, -18f), 32f), 32f, center + Offset(wick, -18f))
    // The flame is two cubic curves, from the swaying tip to the base 7 px above the centre and
    // back, so only its top moves.
    val flame = Path().apply {
        moveTo(center.x + wick, center.y - 34f)
        cubicTo(center.x + 15f, center.y - 20f, center.x + 5f, center.y - 10f, center.x, center.y - 7f)
        cubicTo(center.x - 9f, center.y - 13f, center.x - 8f, center.y - 25f, center.x + wick, center.y - 34f)
        close()
    }
    drawPath(flame, Brush.verticalGradient(listOf(Color(0xFFFFF8A8), Color(0xFFFF8A2B))))
}

private fun DrawScope.drawCoin(center: Offset) {
    // The dark disc offset 2 px right and 3 px down forms the coin's rim shadow, and the 7 px pale
    // disc drawn later is the shine.
    drawCircle(Color(0xFF8B5F13), 22f, center + Offset(2f, 3f))
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A3), Color(0xFFFFC233), Color(0xFFB77416)), center - Offset(6f, 8f), 32f),
        21f,
        center
    )
    drawCircle(Color(0xFFFFF7C8).copy(alpha = 0.5f), 7f, center - Offset(6f, 7f))
    // The green leaf mark is a closed pair of curves, with a darker midrib line drawn across it.
    val mark = Path().apply {
        moveTo(center.x - 3f, center.y + 8f)
        cubicTo(center.x - 12f, center.y - 4f, center.x - 2f, center.y - 14f, center.x + 10f, center.y - 11f)
        cubicTo(center.x + 11f, center.y + 1f, center.x + 4f, center.y + 7f, center.x - 3f, center.y + 8f)
        close()
    }
    drawPath(mark, Color(0xFF5D8E28).copy(alpha = 0.82f))
    drawLine(Color(0xFF2F5E1E).copy(alpha = 0.7f), center + Offset(-4f, 7f), center + Offset(8f, -10f), strokeWidth = 2f, cap = StrokeCap.Round)
}

// Drawing helpers for the street scene: a road pothole and a parked car, both drawn around a given centre.

private fun DrawScope.drawPothole(center: Offset) {
    // Three ovals build depth: a wide soft shadow, the black hole and a grey rim stroke.
    drawOval(DeepShadow, center + Offset(-32f, -18f), Size(64f, 35f))
    drawOval(Color(0xFF050506), center + Offset(-26f, -13f), Size(52f, 24f))
    drawOval(Color(0xFF303338).copy(alpha = 0.75f), center + Offset(-31f, -18f), Size(62f, 34f), style = Stroke(width = 4f))
    // Each pair gives the start and end of one crack, relative to the centre, both just outside
    // the rim.
    val cracks = listOf(
        Offset(-33f, -4f) to Offset(-50f, -13f),
        Offset(19f, -12f) to Offset(39f, -24f),
        Offset(26f, 5f) to Offset(45f, 8f),
        Offset(-6f, 14f) to Offset(-12f, 27f),
    )
    cracks.forEach { (start, end) ->
        drawLine(Color(0xFF050506).copy(alpha = 0.7f), center + start, center + end, strokeWidth = 2.5f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawParkedCar(center: Offset) {
    drawOval(DeepShadow.copy(alpha = 0.45f), center + Offset(-37f, 17f), Size(74f, 17f))
    // The darker rounded block underneath shows as the lower body and sill below the red gradient
    // body.
    drawRoundRect(Color(0xFF651212), center + Offset(-35f, -10f), Size(70f, 28f), CornerRadius(9f))
    drawRoundRect(
        brush = Brush.horizontalGradient(listOf(Color(0xFFD44232), Color(0xFF8B1F19))),
        topLeft = center + Offset(-31f, -18f),
        size = Size(62f, 30f),
        cornerRadius = CornerRadius(11f),
    )
    val roof = Path().apply {
        moveTo(center.x - 18f, center.y - 18f)
        lineTo(center.x - 7f, center.y - 31f)
        lineTo(center.x + 14f, center.y - 31f)
        lineTo(center.x + 25f, center.y - 18f)
        close()
    }
    drawPath(roof, Color(0xFF253748))
    drawLine(Color(0xFF8BA3B5).copy(alpha = 0.40f), center + Offset(-5f, -28f), center + Offset(17f, -20f), strokeWidth = 2f)
    drawCircle(Color(0xFF101010), 9f, center + Offset(-22f, 17f))
    drawCircle(Color(0xFF101010), 9f, center + Offset(22f, 17f))
    drawCircle(Color(0xFF5A626B), 4f, center + Offset(-22f, 17f))
    drawCircle(Color(0xFF5A626B), 4f, center + Offset(22f, 17f))
    // The yellow headlight on the right and the red tail light on the left show the car facing
    // right.
    drawCircle(Color(0xFFFFE08A).copy(alpha = 0.82f), 4f, center + Offset(33f, -1f))
    drawCircle(Color(0xFFFF7766).copy(alpha = 0.82f), 4f, center + Offset(-33f, -1f))
}

// GameView drawing helpers: the loose cable, the flashlight
// and the generator, each drawn on a DrawScope around a center point.
private fun DrawScope.drawLooseCable(center: Offset, phase: Float) {
    // sag moves the cable's low point between 11 and 19 px below the centre.
    val sag = 15f + sin(phase * PI.toFloat() * 2f) * 4f
    // The quadratic curve spans 84 px. Its control point sits under the centre, and its right end
    // is 3 px lower than its left.
    val path = Path().apply {
        moveTo(center.x - 42f, center.y - 10f)
        quadraticTo(center.x, center.y + sag, center.x + 42f, center.y - 7f)
    }
    // The same path is stroked three times, from widest to narrowest: a shadow, the black cable
    // and a thin blue shine.
    drawPath(path, DeepShadow.copy(alpha = 0.55f), style = Stroke(width = 11f, cap = StrokeCap.Round))
    drawPath(path, Color(0xFF111111), style = Stroke(width = 6f, cap = StrokeCap.Round))
    drawPath(path, Color(0xFF6CD8FF).copy(alpha = 0.34f), style = Stroke(width = 2f, cap = StrokeCap.Round))
    // Small spark crosses along the sagging cable
    for (index in -1..1) {
        // For index −1 and 1, (index + 1) % 2 is 0, so those sparks sit at 0.35 × sag. The middle
        // spark is raised 9 px more. With sag = 15 the outer sparks are at y = 5.25 and the middle
        // one at −3.75.
        val point = center + Offset(index * 18f, sag * 0.35f - (index + 1) % 2 * 9f)
        drawLine(Color(0xFFFFF6A8), point + Offset(-5f, -5f), point + Offset(4f, 4f), strokeWidth = 2f, cap = StrokeCap.Round)
        drawLine(Color(0xFFFFF6A8), point + Offset(4f, -5f), point + Offset(-4f, 5f), strokeWidth = 2f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawFlashlight(center: Offset) {
    val angle = -18f
    // The whole torch, bulb and beam included, is tilted 18° against the rotation direction.
    withTransform({ rotate(angle, center) }) {
        drawRoundRect(Color(0xFF1B232B), center + Offset(-22f, -8f), Size(36f, 16f), CornerRadius(6f))
        drawRoundRect(Color(0xFF6C7A86), center + Offset(10f, -11f), Size(17f, 22f), CornerRadius(4f))
        drawCircle(Color(0xFFFFEFB5), 7f, center + Offset(28f, 0f))
        // The beam is a trapezoid from the bulb, 16 px tall, widening to 50 px, 34 px further out.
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
    // The darker rounded rectangle behind the orange gradient body forms its outline.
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
    // Three thick strokes form a carry handle over the top of the generator.
    drawLine(Color(0xFF252B32), center + Offset(-15f, -24f), center + Offset(18f, -24f), strokeWidth = 5f, cap = StrokeCap.Round)
    drawLine(Color(0xFF252B32), center + Offset(-15f, -24f), center + Offset(-20f, -13f), strokeWidth = 5f, cap = StrokeCap.Round)
    drawLine(Color(0xFF252B32), center + Offset(18f, -24f), center + Offset(23f, -12f), strokeWidth = 5f, cap = StrokeCap.Round)
    // The lightning bolt is a six-point outline over the right half of the body.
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

// Drawing helpers for the motor, the shield, and the effects for round events
// (including radio) and active powers.

private fun DrawScope.drawMotor(center: Offset) {
    // The dark block is the casing and the lighter inset is the engine face, with four cooling
    // lines.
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
    // The disc and shaft on the right form the pulley and output shaft. The cyan dot at the
    // top-left corner is an indicator light.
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
    // The two cubic curves mirror each other across the vertical axis, running from the top point
    // down to the tip 30 px below the centre.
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
    // The highlight brightens from 0.22 to 0.32 alpha with the phase.
    drawCircle(
        color = Color.White.copy(alpha = 0.22f + phase * 0.10f),
        radius = 11f,
        center = center + Offset(-6f, -9f)
    )
}

/**
 * Draws overlays tied to the current round event, the safe zone and the radio. The checks are
 * independent, so several can appear in the same frame.
 */
private fun DrawScope.drawEventEffects(gameState: GameState, phase: Float) {
    if (gameState.activeRoundEvent?.type == RoundEventType.BLACKOUT) {
        // This 18% black layer darkens the whole screen, on top of the stronger shadows
        // drawDarkZones already uses during a blackout.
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
        // The neighbour's generator glow sits at a fixed place, and its radius breathes between
        // 0.14 and 0.18 of the smaller side.
        val center = Offset(size.width * 0.74f, size.height * 0.43f)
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
        // The safe zone gets a soft fill and a solid green outline, both scaled by a pulse between
        // 0.94 and 1.06.
        val pulse = 1f + sin(phase * PI.toFloat() * 2f) * 0.06f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF64D37C).copy(alpha = 0.24f),
                    Color(0xFF74E1FF).copy(alpha = 0.10f),
                    Color.Transparent
                ),
                center = gameState.safeZoneCenter,
                radius = GameConstants.SAFE_ZONE_RADIUS * pulse
            ),
            radius = GameConstants.SAFE_ZONE_RADIUS * pulse,
            center = gameState.safeZoneCenter
        )
        drawCircle(Color(0xFF64D37C).copy(alpha = 0.7f), GameConstants.SAFE_ZONE_RADIUS * pulse, gameState.safeZoneCenter, style = Stroke(width = 4f))
    }
    if (gameState.isRadioActive) {
        // With the radio active, only obstacles whose speed is above zero get a pulsing ring, 38
        // to 54 px in radius. Still obstacles are left unmarked.
        gameState.obstacles.filter { it.speed > 0f }.forEach { obstacle ->
            drawCircle(
                color = Color(0xFF68E1FD).copy(alpha = 0.30f),
                radius = 46f + sin(phase * PI.toFloat() * 2f) * 8f,
                center = obstacle.position,
                style = Stroke(3f)
            )
        }
    }
}

private fun DrawScope.drawActivePowerEffects(gameState: GameState, phase: Float) {
    if (gameState.isGeneratorActive) {
        // Only the generator power-up adds this faint cyan wash over the whole screen.
        drawRect(Color(0xFF68E1FD).copy(alpha = 0.07f))
        gameState.echoes.forEach { echo ->
            val radius = (GameConstants.ECHO_RADIUS * (1.35f + sin(phase * 2f * PI.toFloat()) * 0.08f))
            drawCircle(Color(0xFFB9FCFF).copy(alpha = 0.42f), radius, echo.currentPosition, style = Stroke(3f))
        }
    }
    // A speed multiplier above 1.2 shows three trailing rings. Their alpha falls from 0.18 to 0.14
    // to 0.10, and each ring is 0.35 × PLAYER_RADIUS wider than the one before.
    if (gameState.player.speedMultiplier > 1.2f) {
        repeat(3) { index ->
            drawCircle(
                color = Color(0xFF64D37C).copy(alpha = 0.18f - index * 0.04f),
                radius = GameConstants.PLAYER_RADIUS * (1.5f + index * 0.35f + phase * 0.25f),
                center = gameState.player.position,
                style = Stroke(3f)
            )
        }
    }
}

/**
 * Draws the player at its centre: a light cone to the right, a ground shadow, an optional shield,
 * then the body, head, hair and eyes, and an arm holding a torch. The body and head bob with the
 * phase.
 */
private fun DrawScope.drawPlayer(
    center: Offset,
    shielded: Boolean,
    flashlightActive: Boolean,
    recentlyHit: Boolean,
    phase: Float
) {
    val r = GameConstants.PLAYER_RADIUS
    // bob moves every body part up to 1.6 px, while the beam and the ground shadow stay put.
    val bob = sin(phase * PI.toFloat() * 2f) * 1.6f
    val auraAlpha = if (flashlightActive) 0.52f else 0.28f
    // Despite their names, these two colours fill the body gradient below. They turn red while the
    // damage cooldown runs.
    val beamTop = if (recentlyHit) Color(0xFFE35D5D) else Color(0xFF2E6EA3)
    val beamBottom = if (recentlyHit) Color(0xFF752A2A) else Color(0xFF15384E)

    // The flashlight lengthens the cone from 5.5 to 7.2 player radii and widens it.
    val beamEnd = if (flashlightActive) r * 7.2f else r * 5.5f
    val beamHeight = if (flashlightActive) r * 2.45f else r * 1.75f
    val beamHeightBottom = if (flashlightActive) r * 2.55f else r * 1.8f
    // Flashlight cone pointing to the right of the player
    val beamPath = Path().apply {
        moveTo(center.x + r * 0.45f, center.y - r * 0.10f)
        lineTo(center.x + beamEnd, center.y - beamHeight)
        lineTo(center.x + r * (if (flashlightActive) 6.8f else 5.2f), center.y + beamHeightBottom)
        lineTo(center.x + r * 0.38f, center.y + r * 0.28f)
        close()
    }
    // The radial gradient is centred on the player with radius beamEnd, so the cone fades out
    // towards its tip instead of ending in a hard edge.
    drawPath(
        path = beamPath,
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFFE9A5).copy(alpha = auraAlpha), Color.Transparent),
            center = center,
            radius = beamEnd
        )
    )
    drawOval(
        color = DeepShadow.copy(alpha = 0.45f),
        topLeft = center + Offset(-26f, 28f),
        size = Size(55f, 14f)
    )

    // The shield adds a breathing fill, 1.47 to 1.63 radii wide, and a fixed outline at 1.5 radii.
    if (shielded) {
        drawCircle(
            color = Color(0xFF79F7FF).copy(alpha = 0.22f),
            radius = r * (1.55f + sin(phase * PI.toFloat() * 2f) * 0.08f),
            center = center
        )
        drawCircle(
            color = Color(0xFFB9FCFF).copy(alpha = 0.8f),
            radius = r * 1.5f,
            center = center,
            style = Stroke(width = 3f)
        )
    }

    val bodyHeight = 43f
    val bodyBrush = Brush.verticalGradient(colors = listOf(beamTop, beamBottom))
    drawRoundRect(
        brush = bodyBrush,
        topLeft = center + Offset(-17f, -2f + bob),
        size = Size(34f, bodyHeight),
        cornerRadius = CornerRadius(14f, 14f)
    )
    drawCircle(
        color = Color(0xFF6F4A32),
        radius = 15f,
        center = center + Offset(0f, -21f + bob)
    )

    // Hair cap on top of the head
    val hairPath = Path().apply {
        moveTo(center.x - 17f, center.y - 21f + bob)
        cubicTo(center.x - 9f, center.y - 43f + bob, center.x + 12f, center.y - 43f + bob, center.x + 19f, center.y - 21f + bob)
        cubicTo(center.x + 7f, center.y - 12f + bob, center.x - 7f, center.y - 12f + bob, center.x - 17f, center.y - 21f + bob)
        close()
    }
    drawPath(hairPath, Color(0xFF16384E))
    drawCircle(
        color = Color(0xFF171717),
        radius = 2.1f,
        center = center + Offset(-5f, -23f + bob)
    )
    drawCircle(
        color = Color(0xFF171717),
        radius = 2.1f,
        center = center + Offset(6f, -23f + bob)
    )
    // The arm stretches right from the body to the hand-held torch, whose lit lens at 44 px lines
    // up with the direction of the cone.
    drawLine(
        color = Color(0xFF142D3F),
        start = center + Offset(14f, 6f + bob),
        end = center + Offset(31f, 5f + bob),
        strokeWidth = 7f,
        cap = StrokeCap.Round
    )
    drawRoundRect(
        color = Color(0xFF202830),
        topLeft = center + Offset(28f, 0f + bob),
        size = Size(16f, 9f),
        cornerRadius = CornerRadius(4f, 4f)
    )
    drawCircle(
        color = Color(0xFFFFE89D),
        radius = 4f,
        center = center + Offset(44f, 4.5f + bob)
    )
}

private fun DrawScope.drawFloatingTexts(texts: List<FloatingText>) {
    // Returning early on an empty list avoids building a Paint on frames with no texts.
    if (texts.isEmpty()) return
    val canvas = drawContext.canvas
    // One Paint is built per frame and reused for every text, and only its colour changes per
    // item.
    val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 32f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    texts.forEach { item ->
        val alpha = (item.ttlMs / 950f).coerceIn(0f, 1f)
        // Texts are fully opaque while ttlMs is 950 or more, then fade out in a straight line. At
        // 475 ms left the alpha is 0.5. The position's y is the text baseline.
        paint.color = item.color.copy(alpha = alpha).toArgb()
        canvas.nativeCanvas.drawText(item.text, item.position.x, item.position.y, paint)
    }
}

private fun DrawScope.drawDamageFlash(cooldownLeftMs: Long) {
    if (cooldownLeftMs <= 0L) return
    // The cooldown maps onto an alpha limited to 0..1 and then scaled by 0.18. At 525 ms left this
    // gives 0.5 × 0.18 = 0.09 of red over the whole screen, and at 1050 ms or more it is 0.18.
    val alpha = (cooldownLeftMs / 1050f).coerceIn(0f, 1f)
    drawRect(
        color = Color(0xFFFF2D2D).copy(alpha = alpha * 0.18f)
    )
}

/**
 * Draws one line of text centred horizontally on center.x, with center.y as the baseline. A new
 * Paint is built on every call.
 */
private fun DrawScope.drawLabel(
    text: String,
    center: Offset,
    color: Color,
    textSize: Float,
    bold: Boolean = false
) {
    val canvas = drawContext.canvas
    val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        this.textSize = textSize
        this.color = color.toArgb()
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    canvas.nativeCanvas.drawText(text, center.x, center.y, paint)
}
