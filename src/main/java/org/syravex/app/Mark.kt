/*
 * Draws a square mark made of two filled shapes in the disc color and a gold dot. When thinking is
 * true, an infinite transition swings t between 0 and 1, 900 ms each way, and drawMark slides the
 * dot along a line by t; otherwise t stays 0.
 */
package org.syravex.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The strings are parsed once when the file loads, so every draw reuses the same Path objects.
 */
private val HALVES = listOf(
    "M74.225 23.370A36.0 36.0 0 0 0 23.370 74.225L64.293 33.303A6.9 6.9 0 0 1 73.750 23.846Z",
    "M25.775 76.630A36.0 36.0 0 0 0 76.630 25.775L76.154 26.250A6.9 6.9 0 0 1 66.697 35.707Z",
).map { PathParser().parsePathString(it).toPath() }

private val REST = Offset(70.223f, 29.777f)
private val FAR = Offset(29.777f, 70.223f)

@Composable
fun Mark(size: Dp = 26.dp, thinking: Boolean = false, modifier: Modifier = Modifier, disc: Color = Ink.disc) {
    // Both branches give a float state, so the drawing code reads t the same way.
    val t by if (thinking) {
        rememberInfiniteTransition(label = "mark").animateFloat(
            0f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "token",
        )
    } else remember { mutableFloatStateOf(0f) }
    Canvas(modifier = modifier.then(Modifier.size(size))) { drawMark(disc, t) }
}

// The paths are laid out in a 100x100 box and scaled to the canvas width.
private fun DrawScope.drawMark(disc: Color, t: Float) {
    // Height is ignored, so a 78 px wide canvas gives s = 0.78 and a 3.9 px dot.
    val s = size.width / 100f
    scale(s, pivot = Offset.Zero) {
        HALVES.forEach { drawPath(it, color = disc) }
        // t=0 puts the dot at REST, t=1 at FAR, and t=0.5 at (50, 50).
        val token = REST + (FAR - REST) * t
        drawCircle(color = Ink.gold, center = token, radius = 5f)
    }
}
