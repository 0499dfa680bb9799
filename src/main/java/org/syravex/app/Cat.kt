/*
 * Lets layout nodes register their top edge as a floor in the shared CatWorld.floors map, and
 * draws an EdgeCat on a layer that stands it on one of those floors. EdgeCatLayer measures its own
 * top and width, converts the chosen floor to a dp height for cat.stand, then runs a frame loop
 * that advances the cat in fixed steps unless stillness() is true. Each frame bumps a counter that
 * the offset and Canvas read, so both are refreshed every frame.
 */
package org.syravex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * DOWN, HALF and UP are dp extents of the cat's box: HALF is half its width, UP the height above
 * the ground line and DOWN the depth below it, giving an 88 by 84 dp box.
 */
private const val DOWN = 20f
private const val HALF = 44f
private const val PIF = 3.1415927f
internal const val SCALE = 0.72f
/**
 * Fixed simulation step in seconds, so cat.tick runs 120 times per second of frame time.
 */
internal const val STEP = 1f / 120f
private const val TAU = 6.2831855f
private const val UP = 64f

/** Marks this node's top edge as a floor the edge cat can stand on. */
fun Modifier.catFloor(): Modifier = composed {
    // A fresh identity per node, so each node owns exactly one map entry and removes it on
    // dispose.
    val key = remember { Any() }
    DisposableEffect(key) {
        onDispose { CatWorld.floors.remove(key) }
    }
    // Stores the root y of the node's top edge in pixels, refreshed on every placement.
    onGloballyPositioned { CatWorld.floors[key] = it.positionInRoot().y }
}

/**
 * Linear interpolation: t = 0 gives a, t = 1 gives b, and mix(10, 20, 0.25) gives 12.5.
 */
internal fun mix(a: Float, b: Float, t: Float): Float = (b - a) * t + a

/** Quadratic ease-in-out. */
internal fun easeInOut(t: Float): Float =
    if (t < 0.5f) 2 * t * t else 1 - (-2 * t + 2).pow(2) / 2

@Composable
fun BoxScope.EdgeCatLayer(cat: EdgeCat) {
    val still = stillness()
    val density = LocalDensity.current.density
    var frame by remember { mutableLongStateOf(0L) }
    var top by remember { mutableStateOf<Float?>(null) }
    // Takes the smallest registered root y; with no floors this is null and the layer draws no
    // cat.
    val floor = CatWorld.floors.values.minOrNull()

    Box(
        Modifier
            .matchParentSize()
            .clipToBounds()
            .onGloballyPositioned {
                top = it.positionInRoot().y
                cat.width = it.size.width / density
            }
    ) {
        val from = top
        if (floor != null && from != null) {
            // Stand on the lowest floor, measured from this layer's top in dp.
            cat.stand((floor - from) / density)
            if (still) cat.rest()

            // Keyed on still, so a change cancels the running loop; when still is true the new
            // effect returns at once.
            LaunchedEffect(cat, still) {
                if (still) return@LaunchedEffect
                var last = 0L
                var left = 0f
                var drawn = 0L
                while (true) {
                    withFrameNanos { now ->
                        // Advance the cat in fixed steps, carrying the remainder over.
                        if (last != 0L) left += (now - last) / 1_000_000_000f
                        last = now
                        while (left >= STEP) {
                            cat.tick()
                            left -= STEP
                        }
                        // Writing the state counter invalidates the offset and Canvas blocks that
                        // read it.
                        drawn++
                        frame = drawn
                    }
                }
            }

            Box(
                Modifier
                    .offset {
                        frame // read so the offset follows every frame
                        // Places the box so cat.x is its horizontal centre and cat.ground sits UP
                        // dp below its top.
                        IntOffset(
                            ((cat.x - HALF) * density).roundToInt(),
                            ((cat.ground - UP) * density).roundToInt(),
                        )
                    }
                    .size((HALF * 2).dp, (UP + DOWN).dp)
                    .graphicsLayer()
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    frame // read so the cat is redrawn every frame
                    // Draws with the origin at the box centre and the ground line UP dp down,
                    // converted to pixels.
                    cat.draw(this, size.width / 2, density * UP, density)
                }
                // A 40 by 36 dp tap target, raised 18 dp from the box bottom and labelled for
                // accessibility.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = -18f.dp)
                        .size(40.dp, 36.dp)
                        .semantics { contentDescription = "cat" }
                        .pointerInput(cat) {
                            detectTapGestures(onTap = { cat.poke() })
                        }
                )
            }
        }
    }
}
