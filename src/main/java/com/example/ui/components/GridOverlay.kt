/*
 * Draws a translucent white composition guide over whatever it is layered on. The lines for the
 * chosen GridType are placed as fractions of the canvas size, recomputed on every draw.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.camera.GridType

/**
 * Draws the selected composition grid on a Canvas filling the available space; draws nothing for [GridType.NONE].
 */
@Composable
fun GridOverlay(
    gridType: GridType,
    modifier: Modifier = Modifier
) {
    // Returning early leaves the Canvas out of composition for NONE, so no full-size layer is
    // added.
    if (gridType == GridType.NONE) return

    Canvas(modifier = modifier.fillMaxSize()) {
        // Size is read on every draw pass, so the lines follow layout changes. On a 1080×1920
        // canvas the thirds fall at x = 360 and 720, and at y = 640 and 1280.
        val w = size.width
        val h = size.height
        val color = Color.White.copy(alpha = 0.35f)
        // Converting from dp through the draw scope's density keeps line thickness physically the
        // same across screens.
        val strokeWidth = 1.dp.toPx()

        when (gridType) {
            GridType.RULE_OF_THIRDS -> {
                // Vertical 3rds
                drawLine(color, Offset(w / 3f, 0f), Offset(w / 3f, h), strokeWidth)
                drawLine(color, Offset(2f * w / 3f, 0f), Offset(2f * w / 3f, h), strokeWidth)
                // Horizontal 3rds
                drawLine(color, Offset(0f, h / 3f), Offset(w, h / 3f), strokeWidth)
                drawLine(color, Offset(0f, 2f * h / 3f), Offset(w, 2f * h / 3f), strokeWidth)
            }
            GridType.GOLDEN_RATIO -> {
                // The two fractions sum to 1, so the lines mirror each other about the center. On
                // a width of 1000 they land at x = 382 and x = 618.
                val phi = 0.382f // golden ratio fractions
                val phi2 = 0.618f
                
                // Vertical golden lines
                drawLine(color, Offset(w * phi, 0f), Offset(w * phi, h), strokeWidth)
                drawLine(color, Offset(w * phi2, 0f), Offset(w * phi2, h), strokeWidth)
                // Horizontal golden lines
                drawLine(color, Offset(0f, h * phi), Offset(w, h * phi), strokeWidth)
                drawLine(color, Offset(0f, h * phi2), Offset(w, h * phi2), strokeWidth)
            }
            GridType.CROSSHAIR -> {
                val midX = w / 2f
                val midY = h / 2f
                // Each arm reaches 32dp on either side of center, and the circle's radius of 24dp
                // keeps it inside the arms.
                val length = 32.dp.toPx()
                
                // The arms are 1.5 times thicker than the circle. The circle's 10-unit dashes and
                // gaps are raw pixels, not dp, so dash spacing changes with screen density.
                drawLine(color, Offset(midX - length, midY), Offset(midX + length, midY), strokeWidth * 1.5f)
                drawLine(color, Offset(midX, midY - length), Offset(midX, midY + length), strokeWidth * 1.5f)
                
                // Dashed center circle
                drawCircle(
                    color = color,
                    radius = length * 0.75f,
                    center = Offset(midX, midY),
                    style = Stroke(
                        width = strokeWidth,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                    )
                )
            }
            // This branch is never reached because of the early return above, but it keeps the
            // when covering every GridType.
            GridType.NONE -> {}
        }
    }
}
