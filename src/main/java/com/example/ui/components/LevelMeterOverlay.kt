package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

import com.example.camera.LevelData
import com.example.ui.theme.LiveGreen

/**
 * Animated level overlay that rotates with the device roll angle.
 *
 * When the device is level the horizontal level line turns LiveGreen.
 *
 * Visual design:
 *   - Two horizontal dashes on each side of a short center gap, with a tick at each inner end
 *   - Center dot for position reference
 *   - Stroke weight increases and colour animates when level
 */
@Composable
fun LevelMeterOverlay(
    levelData: LevelData,
    modifier: Modifier = Modifier
) {
    // Both the colour and the stroke width key off isLevel, but only the colour animates; the
    // width jumps between 2 dp and 3 dp at once.
    val levelColor by animateColorAsState(
        targetValue = if (levelData.isLevel) LiveGreen else Color.White.copy(alpha = 0.70f),
        label = "LevelColor"
    )

    // Fills its parent so the overlay is centred on the parent's centre, not on its own content.
    Canvas(modifier = modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f

        // Each side runs from 24 dp to 120 dp out, so each dash is 96 dp long and the whole level
        // spans 240 dp.
        val halfDash = 120.dp.toPx()   // distance from centre to each outer dash end
        val gapHalf  = 24.dp.toPx()    // half-width of the open centre gap
        val tickH    = 10.dp.toPx()    // tick height
        val strokeW  = if (levelData.isLevel) 3.dp.toPx() else 2.dp.toPx()

        // Rolling by the negated angle keeps the line aligned with the real horizon as the device
        // tilts; everything inside, dot included, turns about the canvas centre.
        rotate(degrees = -levelData.rollDegrees, pivot = Offset(cx, cy)) {
            // ── Horizontal body dashes ─────────────────────────────────────────
            drawLine(
                color = levelColor,
                start = Offset(cx - halfDash, cy),
                end   = Offset(cx - gapHalf,  cy),
                strokeWidth = strokeW
            )
            // Mirrors the left dash across cx, leaving a 48 dp open gap around the centre dot.
            drawLine(
                color = levelColor,
                start = Offset(cx + gapHalf,  cy),
                end   = Offset(cx + halfDash, cy),
                strokeWidth = strokeW
            )

            // ── Inner ticks (perpendicular) ────────────────────────────────────
            drawLine(
                color = levelColor,
                start = Offset(cx - gapHalf, cy - tickH / 2f),
                end   = Offset(cx - gapHalf, cy + tickH / 2f),
                strokeWidth = strokeW
            )
            // Ticks sit at the inner dash ends and extend tickH / 2 above and below the line, 10
            // dp in total.
            drawLine(
                color = levelColor,
                start = Offset(cx + gapHalf, cy - tickH / 2f),
                end   = Offset(cx + gapHalf, cy + tickH / 2f),
                strokeWidth = strokeW
            )

            // ── Center dot ────────────────────────────────────────────────────
            drawCircle(
                color  = levelColor,
                radius = 3.dp.toPx(),
                center = Offset(cx, cy)
            )
        }
    }
}
