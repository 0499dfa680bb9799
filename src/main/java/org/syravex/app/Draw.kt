package org.syravex.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** The glyph as a round stroke, scaled from its reference box [Glyph.box]. */
@Composable
fun Icon(glyph: Glyph, tint: Color, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    val path = remember(glyph) { PathParser().parsePathString(glyph.d).toPath() }
    Canvas(modifier.size(size)) {
        // The stroke width is in box units, so it scales along with the path.
        val k = this.size.width / glyph.box
        withTransform({ scale(k, k, pivot = Offset.Zero) }) {
            drawPath(
                path,
                tint,
                style = Stroke(width = glyph.width, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/** Drifting contour ASCII field. */
@Composable
fun AsciiField(
    modifier: Modifier = Modifier,
    tint: Color = Ink.accent,
    maxOpacity: Float = 0.14f,
    rows: Int = 34,
    cols: Int = 52,
    chars: String = " ..::-+*",
) {
    val lines = remember(rows, cols, chars) {
        List(rows) { r ->
            buildString {
                for (c in 0 until cols) {
                    // cx and cy run from -1 to just under 1 across the grid.
                    val cx = (c - cols / 2.0f) / (cols / 2.0f)
                    val cy = (r - rows / 2.0f) / (rows / 2.0f)
                    val d = sqrt(cx * cx + cy * cy)
                    val v = sin(11 * d + 0.4f) * 0.6f + sin(c * 0.33f + r * 0.41f) * 0.4f
                    val t = 0.7f + v
                    // Density fades out from the centre. At d = 0 the factor is 3.4 * 1.1 and t ≤
                    // 1.7, so k is at most 6. At d ≥ about 1.57 the factor is 0, and k is the
                    // first char.
                    val k = floor(t * 3.4f * max(1.1f - 0.7f * d, 0f)).toInt()
                        .coerceIn(0, chars.length - 1)
                    append(chars[k])
                }
            }
        }
    }
    val block = remember(lines) { lines.joinToString("\n") }
    val measurer = rememberTextMeasurer()
    val style = Type.eyebrow(tint, 11.sp, 0.09f).copy(lineHeight = 13.sp)
    val drift = if (!stillness()) {
        rememberInfiniteTransition(label = "drift").animateFloat(0f, 1f, infiniteRepeatable(tween(7000), RepeatMode.Reverse), label = "drift")
    } else {
        null
    }
    Canvas(
        modifier.graphicsLayer {
            translationY = -(8.dp.toPx()) * (drift?.value ?: 0f)
            // While drifting, opacity runs from maxOpacity down to 0.7 of it.
            this.alpha = maxOpacity * (if (drift != null) 1f - 0.3f * drift.value else 1f)
        },
    ) {
        val pad = 4.dp.toPx()
        // Stops a zero or negative available width from producing a non-positive scale.
        if (size.width <= pad || size.height <= 0f) return@Canvas
        // Width of one unscaled row of cols glyphs. k stretches it to fill the width minus pad.
        val one = measurer.measure(text = "x".repeat(cols), style = style, softWrap = false).size.width.toFloat()
        // Scale the grid up to the available width so it fills it; never shrink it.
        val k = ((size.width - pad) / one).coerceAtLeast(1f)
        withTransform({
            clipRect(0f, 0f, size.width, size.height)
            scale(k, k, pivot = Offset.Zero)
        }) {
            // Drawing happens in scaled coordinates, so the pad and the box are divided by k to
            // land at pad and fill the canvas.
            drawText(
                measurer, block,
                topLeft = Offset(pad / k, 0f), style = style, overflow = TextOverflow.Clip, softWrap = false,
                size = Size((size.width - pad) / k, size.height / k),
            )
        }
    }
}

/** The home mark: three guide rings (the middle one dashed), a weighted ring of
 *  arcs with their labels just outside, gold dots at marked arc ends, and a
 *  center slot, scaled to [diameter]. The ring turns once a minute unless motion
 *  is reduced. [onTap] (when given) receives the index in [arcs] of the slice
 *  under a tap. */
@Composable
fun HomeRing(
    arcs: List<Arc>,
    modifier: Modifier = Modifier,
    diameter: Dp = 340.dp,
    onTap: ((Int) -> Unit)? = null,
    center: @Composable () -> Unit = {},
) {
    // Under reduced motion a fixed zero state stands in, so the reads below work the same either
    // way.
    val angle: State<Float> = if (stillness()) {
        remember { mutableFloat(0f) }
    } else {
        rememberInfiniteTransition(label = "ring").animateFloat(
            0f, 360f, infiniteRepeatable(tween(60_000, easing = LinearEasing)), "turn",
        )
    }
    val measurer = rememberTextMeasurer()
    // No gesture modifier without a handler.
    val tap = if (onTap == null) Modifier else Modifier.pointerInput(arcs) {
        detectTapGestures { p ->
            // The same arithmetic the draw path below renders with: start at
            // -90° + gap/2, weight*span/w per arc, the gap between.
            val centre = Offset(size.width / 2f, size.height / 2f)
            // Bring the tap into the ring's unrotated frame: atan2 gives -180..180° with y
            // pointing down, the current turn is subtracted, and the double modulo keeps the
            // result in [0, 360).
            val a = ((Math.toDegrees(
                atan2((p.y - centre.y).toDouble(), (p.x - centre.x).toDouble()),
            ).toFloat() - angle.value) % 360f + 360f) % 360f
            val weight = arcs.sumOf { it.weight.toDouble() }.toFloat()
            // A lone arc has no gap and spans the full 360°.
            val gap = if (arcs.size > 1) 16f else 0f
            val span = 360f - arcs.size * gap
            // Scan in render order (others first, self last). A slice's hit
            // area reaches half a gap past each end; the first match wins.
            val order = (arcs.withIndex().filter { !it.value.self }) + arcs.withIndex().filter { it.value.self }
            // Same start as the draw path, but normalised so it compares with the tap angle. For
            // example, with gap 16 the start is 8 - 90 = -82, which becomes 278.
            var cur = ((gap / 2f - 90f) % 360f + 360f) % 360f
            for ((i, arc) in order) {
                val w = arc.weight * span / weight
                val f = (a - cur + 360f) % 360f
                // f is how far the tap lies clockwise past this slice's start. It hits if f is
                // within the slice plus half a gap, or within the half gap just before the start.
                if (f <= w + gap / 2f || f >= 360f - gap / 2f) {
                    onTap(i)
                    return@detectTapGestures
                }
                // Kept modulo 360 so f stays comparable with the normalised tap angle.
                cur = (cur + w + gap) % 360f
            }
        }
    }
    Box(modifier.size(diameter).then(tap), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(diameter)) {
            val c = Offset(size.width / 2f, size.height / 2f)
            // Radii and widths are given against a 340-unit box, the default diameter, and scaled
            // to the actual size.
            val unit = size.width / 340f
            drawCircle(
                Ink.ink.copy(alpha = 0.05f), 160f * unit, c,
                style = Stroke(1.dp.toPx()),
            )
            drawCircle(
                Ink.ink.copy(alpha = 0.09f), 124f * unit, c,
                style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * unit, 6f * unit))),
            )
            drawCircle(
                Ink.ink.copy(alpha = 0.10f), 88f * unit, c,
                style = Stroke(1.dp.toPx()),
            )
            val r = 124f * unit
            // Arc drawing and label placement.
            val weight = arcs.sumOf { it.weight.toDouble() }.toFloat()
            if (weight > 0f) {
                val gap = if (arcs.size > 1) 16f else 0f
                val span = 360f - arcs.size * gap
                // Self draws gold; a non-included holder's arc goes dim.
                // Others alternate two hues so neighbouring slabs stay distinguishable.
                val order = (arcs.filter { !it.self }) + arcs.filter { it.self }
                // drawArc measures 0° at three o'clock, clockwise, so -90 puts the first gap's
                // centre at twelve o'clock.
                var cur = gap / 2f - 90f
                // Slabs and dots rotate together about the ring centre; the labels
                // below add the turn to their angle instead.
                val turn = angle.value
                withTransform({ rotate(turn, pivot = c) }) {
                    // i counts render order, so the two hues alternate between neighbours as
                    // drawn, not by position in arcs.
                    order.forEachIndexed { i, arc ->
                        val w = arc.weight * span / weight
                        val color = when {
                            arc.self -> Ink.gold
                            !arc.on -> Ink.ink.copy(alpha = 0.16f)
                            i % 2 == 1 -> Ink.accent.copy(alpha = 0.60f)
                            else -> Ink.accent
                        }
                        drawArc(
                            color, cur, w, useCenter = false,
                            topLeft = Offset(c.x - r, c.y - r), size = Size(2 * r, 2 * r),
                            style = Stroke(width = 3.5f * unit, cap = StrokeCap.Round),
                        )
                        if (arc.dot) {
                            // The dot marks the slice's end angle, cur + w. It is drawn inside the
                            // rotation, so the turn is not added here.
                            val ga = Math.toRadians((cur + w).toDouble())
                            val gp = Offset(c.x + cos(ga).toFloat() * r, c.y + sin(ga).toFloat() * r)
                            drawCircle(Ink.gold, 6f * unit, gp)
                            drawCircle(
                                Ink.gold.copy(alpha = 0.35f), 14f * unit, gp,
                                style = Stroke(1.dp.toPx()),
                            )
                        }
                        cur += w + gap
                    }
                }
                // Every slice carries its label just outside the ring.
                var lc = gap / 2f - 90f
                for (arc in order) {
                    val w = arc.weight * span / weight
                    // Labels sit outside the rotation so the text stays upright. Their position
                    // adds the turn to the slice's mid angle instead.
                    val a = Math.toRadians((lc + w / 2f + angle.value).toDouble())
                    val style = Type.eyebrow(if (arc.self) Ink.gold else Ink.text2, 11.sp, 0f)
                    val m: TextLayoutResult = measurer.measure(Tr.tr(arc.label), style)
                    // Keep each name clear of its own ring: clearance grows with the
                    // label's projection onto the radial direction.
                    val off = 150f * unit + abs(cos(a)).toFloat() * m.size.width / 2f +
                        abs(sin(a)).toFloat() * m.size.height / 2f
                    val at = Offset(c.x + cos(a).toFloat() * off, c.y + sin(a).toFloat() * off)
                    translate(at.x - m.size.width / 2, at.y - m.size.height / 2) {
                        drawText(m)
                    }
                    lc += w + gap
                }
            }
        }
        center()
    }
}

private fun mutableFloat(v: Float): MutableFloatState = mutableFloatStateOf(v)

/** Renders a QR SVG: the module path is the file's last `<path d=…>`, and the
 *  `viewBox` says how to scale it. */
@Composable
fun QrCode(svg: String, modifier: Modifier = Modifier, color: Color = Ink.bg) {
    val parsed = remember(svg) {
        // Only the viewBox width is kept, and it scales both axes.
        val size = Regex("""viewBox="0 0 ([0-9.]+) ([0-9.]+)"""").find(svg)?.groupValues?.get(1)?.toFloatOrNull()
        val d = """<path[^>]*d="([^"]+)"""".toRegex().findAll(svg).map { it.groupValues[1] }.toList().lastOrNull()
        // If either the viewBox or a path is missing, parsed is null and nothing is drawn.
        if (size == null || d == null) null else size to PathParser().parsePathString(d).toPath()
    }
    Canvas(modifier) {
        val (edge, path) = parsed ?: return@Canvas
        // For example, a viewBox width of 29 on a 290 px canvas gives k = 10.
        val k = size.width / edge
        withTransform({ scale(k, k, pivot = Offset.Zero) }) { drawPath(path, color) }
    }
}
