/*
 * Holds the player's position, lives, shield and speed, plus a timestamped trail of past
 * positions. moveTargetTo clamps a touch point to the screen inside a 30-unit margin.
 * updateMovement, run each frame, then steps position toward that target at a capped speed.
 * recordPosition samples the current position into a bounded list, and getRecordedPath hands out a
 * copy of it. reset recenters the player and clears the trail through clearPath.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset
import kotlin.math.sqrt

/**
 * Estado del jugador. Su posición avanza hacia "targetPosition" a velocidad
 * limitada, así el movimiento queda suave.
 */
class Player {
    var position = Offset.Zero
    var targetPosition = Offset.Zero
    var lives = GameConstants.MAX_LIVES
    var isShielded = false
    var speedMultiplier = GameConstants.PLAYER_SPEED_NORMAL
    private val currentPath = mutableListOf<PlayerPosition>()
    /**
     * Long.MIN_VALUE means nothing has been recorded yet, so the first recordPosition call always
     * stores a sample whatever its timeOffset.
     */
    private var lastRecordedTimestamp = Long.MIN_VALUE

    fun moveTargetTo(target: Offset, screenWidth: Float, screenHeight: Float) {
        val margin = 30f
        // On a screen under 60 units wide, the maximum is raised to 30, which keeps coerceIn's
        // range valid (min ≤ max) rather than throwing.
        val safeMaxX = (screenWidth - margin).coerceAtLeast(margin)
        val safeMaxY = (screenHeight - margin).coerceAtLeast(margin)

        targetPosition = Offset(
            target.x.coerceIn(margin, safeMaxX),
            target.y.coerceIn(margin, safeMaxY)
        )
    }

    fun updateMovement(deltaTime: Long, environmentMultiplier: Float = 1f) {
        val direction = targetPosition - position
        val distance = sqrt(direction.x * direction.x + direction.y * direction.y)

        // Snapping when less than half a unit away avoids dividing by a near-zero distance below.
        if (distance < 0.5f) {
            position = targetPosition
            return
        }

        // For example, deltaTime 16 ms gives a factor of 0.016 seconds. Capping the step at
        // distance keeps the player from overshooting the target.
        val step = (speedMultiplier * GameConstants.PLAYER_FOLLOW_SPEED * environmentMultiplier * (deltaTime / 1000f))
            .coerceAtMost(distance)

        position += Offset(
            direction.x / distance * step,
            direction.y / distance * step
        )
    }

    fun recordPosition(timeOffset: Long) {
        // Muestrea como mucho cada 55 ms
        if (lastRecordedTimestamp != Long.MIN_VALUE && timeOffset - lastRecordedTimestamp < GameConstants.PATH_RECORD_INTERVAL_MS) return
        lastRecordedTimestamp = timeOffset

        if (currentPath.size >= GameConstants.MAX_PATH_POINTS) {
            // Drops the oldest sample so the trail never exceeds MAX_PATH_POINTS.
            currentPath.removeAt(0)
        }
        currentPath.add(PlayerPosition(position, timeOffset))
    }

    fun getRecordedPath(): List<PlayerPosition> = currentPath.toList()

    fun clearPath() {
        currentPath.clear()
        lastRecordedTimestamp = Long.MIN_VALUE
    }

    fun reset(screenWidth: Float, screenHeight: Float) {
        val start = Offset(screenWidth / 2f, screenHeight / 2f)
        position = start
        targetPosition = start
        lives = GameConstants.MAX_LIVES
        isShielded = false
        speedMultiplier = GameConstants.PLAYER_SPEED_NORMAL
        clearPath()
    }
}
