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

private fun DrawScope.drawColmadoRadio(center: Offset, phase: Float) {
    // One full pulse cycle per unit of phase. The ring radius swings 36 ± 6, so 30 to 42; at phase
    // 0.25 it is 42.
    val pulse = sin(PI.toFloat() * phase * 2f) * 6f
    drawCircle(
        color = Color(0xFF68E1FD).copy(alpha = 0.22f),
        radius = 36f + pulse,
        center = center,
        style = Stroke(width = 3f)
    )
    // Drawn first so the inset gradient body (4 px in at the sides, 3 px at top and bottom) leaves
    // a dark rim.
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
    // Three lines at y offsets -7, 0 and 7.
    for (i in 0..2) {
        drawLine(
            color = Color(0xFFB9FCFF),
            start = center + Offset(4f, -7f + i * 7f),
            end = center + Offset(18f, -7f + i * 7f),
            strokeWidth = 2f,
            cap = StrokeCap.Round
        )
    }
    drawLine(
        color = Color(0xFFB9FCFF),
        start = center + Offset(13f, -15f),
        end = center + Offset(25f, -30f),
        strokeWidth = 3f,
        cap = StrokeCap.Round
    )
}

private fun DrawScope.drawBarrioKey(center: Offset, phase: Float) {
    // Scale stays within 0.92 to 1.08, so the radius runs from about 53.4 to 62.6.
    val glow = 1f + sin(PI.toFloat() * phase * 2f) * 0.08f
    // Gradient radius matches the circle radius, so the colour reaches full transparency exactly
    // at the edge.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF64D37C).copy(alpha = 0.35f), Color.Transparent),
            center = center,
            radius = 58f * glow
        ),
        radius = 58f * glow,
        center = center
    )
    // Everything in this block is rotated -24° about center. Offsets below are in the unrotated
    // frame.
    withTransform({
        rotate(degrees = -24f, pivot = center)
    }) {
        // Dark disc behind the ring. A 6 px stroke at radius 12 spans 9 to 15, so radius 15 fills
        // it.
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
    // Bob of ±1.4 px with one cycle per unit of phase.
    val bob = sin(PI.toFloat() * phase * 2f) * 1.4f
    // The shadow is not bobbed, so it stays on the ground.
    drawOval(
        color = DeepShadow.copy(alpha = 0.46f),
        topLeft = center + Offset(-29f, 20f),
        size = Size(62f, 14f)
    )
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
    // Only the top of each leg bobs. The foot stays fixed, so the leg stretches instead of lifting
    // off the ground.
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
    drawLine(
        color = Color(0xFF8B5A31),
        start = center + Offset(-24f, 1f + bob),
        end = center + Offset(-39f, -10f + bob),
        strokeWidth = 6f,
        cap = StrokeCap.Round
    )
}
