package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BentoLavender
import kotlin.math.roundToInt

/**
 * Shows the focus ring + exposure icon centred on (x,y), given in pixels within the container.
 * Container must fill the PreviewView so coordinates map correctly.
 */
@Composable
fun FocusRingOverlay(
    x             : Float,
    y             : Float,
    exposureIndex : Int,
    onExposureChange : (Int) -> Unit,
    modifier      : Modifier = Modifier
) {
    // Starts at 1.5 so the first composition draws the enlarged ring before the effect shrinks it.
    val scaleAnim  = remember { Animatable(1.5f) }
    // Nothing animates alpha away from 1, so the ring stays fully opaque.
    val alphaAnim  = remember { Animatable(1.0f) }

    // Each new tap point restarts the pulse: snap back to 1.5x and full opacity, then shrink to 1x
    // over 200 ms. Reruns only when x or y change.
    LaunchedEffect(x, y) {
        scaleAnim.snapTo(1.5f)
        alphaAnim.snapTo(1.0f)
        scaleAnim.animateTo(1.0f, tween(200))
    }

    // Focus ring container size
    val boxSize = 72.dp
    // Pixel size is needed because x and y are pixels; half of it recentres the box on the tap
    // point.
    val boxSizePx = with(LocalDensity.current) { boxSize.toPx() }
    // The drag handler outlives recompositions; it reads the index through this, so each step
    // starts from the current value
    val currentExposureIndex by rememberUpdatedState(exposureIndex)

    Box(modifier.fillMaxSize()
        .pointerInput(x, y) {
            // Vertical drag anywhere in the overlay adjusts exposure
            detectVerticalDragGestures { change, dragAmount ->
                change.consume()
                // drag up = brighter, drag down = darker
                val step = if (dragAmount < 0) 1 else -1
                // Each drag event steps by exactly one from the current index, regardless of drag
                // distance, and no bounds are applied here.
                onExposureChange(currentExposureIndex + step)
            }
        }
    ) {
        // Focus ring, centred on the tap point
        Box(
            modifier = Modifier
                .offset { IntOffset(
                    (x - boxSizePx / 2f).roundToInt(),
                    (y - boxSizePx / 2f).roundToInt()
                )}
                .size(boxSize),
            contentAlignment = Alignment.Center
        ) {
            // Draw the ring and its tick marks via Canvas
            Canvas(Modifier.fillMaxSize()) {
                val stroke  = 2.dp.toPx()
                val w       = size.width
                val h       = size.height
                val sc      = scaleAnim.value
                val cx      = w / 2f
                val cy      = h / 2f
                // At scale 1.5 on a 72 dp box the radius is 54 dp, so the ring draws past the box
                // edges until the animation settles at 36 dp.
                val r       = w / 2f * sc

                drawCircle(
                    color  = BentoLavender.copy(alpha = alphaAnim.value),
                    radius = r,
                    center = Offset(cx, cy),
                    style  = Stroke(stroke)
                )
                // Small tick marks at cardinal directions
                val tick = 8.dp.toPx()
                // Ticks follow r, so they scale with the ring and always point inward from its
                // edge.
                drawLine(BentoLavender, Offset(cx-r, cy), Offset(cx-r+tick, cy), stroke)
                drawLine(BentoLavender, Offset(cx+r-tick, cy), Offset(cx+r, cy), stroke)
                drawLine(BentoLavender, Offset(cx, cy-r), Offset(cx, cy-r+tick), stroke)
                drawLine(BentoLavender, Offset(cx, cy+r-tick), Offset(cx, cy+r), stroke)
            }

            // AE sun icon offset to the right
            Icon(
                imageVector = Icons.Default.WbSunny,
                contentDescription = "Exposure",
                modifier = Modifier
                    .offset(x = 48.dp, y = 0.dp)
                    .size(20.dp),
                tint = BentoLavender
            )
        }
    }
}
