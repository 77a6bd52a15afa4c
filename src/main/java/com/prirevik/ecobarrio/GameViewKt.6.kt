package com.prirevik.ecobarrio

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.sin

private val DeepShadow = Color(0xAA000000)

private fun DrawScope.drawPlayer(
    center: Offset,
    shielded: Boolean,
    flashlightActive: Boolean,
    recentlyHit: Boolean,
    phase: Float
) {
    val r = 30f
    // Bob is a vertical offset of ±1.6 px with one full cycle per unit of phase. For example,
    // phase 0.25 gives +1.6 and phase 0.75 gives −1.6.
    val bob = sin(phase * Math.PI.toFloat() * 2f) * 1.6f
    val auraAlpha = if (flashlightActive) 0.52f else 0.28f
    val beamTop = if (recentlyHit) Color(0xFFE35D5D) else Color(0xFF2E6EA3)
    val beamBottom = if (recentlyHit) Color(0xFF752A2A) else Color(0xFF15384E)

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
    // The gradient radius equals beamEnd, so the glow fades to transparent at the far tip of the
    // cone.
    drawPath(
        path = beamPath,
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFFE9A5).copy(alpha = auraAlpha), Color.Transparent),
            center = center,
            radius = r * (if (flashlightActive) 7.2f else 5.5f)
        )
    )
    // The ground shadow ignores bob so it stays put while the body floats. It is drawn before the
    // body so the body covers it.
    drawOval(
        color = DeepShadow.copy(alpha = 0.45f),
        topLeft = center + Offset(-26f, 28f),
        size = Size(55f, 14f)
    )

    // The shield is drawn before the body, so it shows as a halo behind the player rather than
    // over it.
    if (shielded) {
        drawCircle(
            color = Color(0xFF79F7FF).copy(alpha = 0.22f),
            radius = r * (1.55f + sin(phase * Math.PI.toFloat() * 2f) * 0.08f),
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
    // The arm and torch sit on the right side, matching the direction of the beam cone.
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
    // Returning early skips allocating a Paint on frames with no text.
    if (texts.isEmpty()) return
    val canvas = drawContext.canvas
    val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 32f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    texts.forEach { item ->
        val alpha = (item.ttlMs / 950f).coerceIn(0f, 1f)
        // Alpha fades linearly over the last 950 ms of ttl. A ttl of 475 gives 0.5, and anything
        // above 950 is clamped to fully opaque.
        paint.color = item.color.copy(alpha = alpha).toArgb()
        // Android's drawText treats y as the text baseline, not its vertical center.
        canvas.nativeCanvas.drawText(item.text, item.position.x, item.position.y, paint)
    }
}

private fun DrawScope.drawDamageFlash(cooldownLeftMs: Long) {
    if (cooldownLeftMs <= 0L) return
    // The flash fades over the last 1050 ms and peaks at 0.18 alpha. A cooldown of 525 gives 0.5 ×
    // 0.18 = 0.09.
    val alpha = (cooldownLeftMs / 1050f).coerceIn(0f, 1f)
    drawRect(
        color = Color(0xFFFF2D2D).copy(alpha = alpha * 0.18f)
    )
}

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
