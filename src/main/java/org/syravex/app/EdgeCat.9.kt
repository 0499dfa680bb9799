package org.syravex.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Procedural cat drawn with Compose: torso, legs and head, animated through springs.
 */
class EdgeCat {
    private val tilt = Sp(0f, 90f, 10f)
    private val mouth = Sp(0f, 60f, 12f)
    val gx = Sp(0f, 900f, 52f)
    val gy = Sp(0f, 900f, 52f)
    private val wide = Sp(0f, 240f, 16f)
    val earL = Sp(0f, 210f, 9f)
    val earR = Sp(0f, 210f, 9f)

    var bright = 0f

    var blink = 0f

    var phi = 0f
        private set
    var wig = 0f
        private set
    private var glyph: String? = null
    private var scroll = 0f

    private fun drawLeg(legs: Float, w: Float, cat: EdgeCat, S: Float, fb: Float, lat: Float, scope: DrawScope, hipX: Float, hipY: Float, phase: Float, c: Color, sitFoot: Float, apart: Float, reach: Float = 0f, over: Offset? = null, ow: Float = 0f) {
        if (legs < 0.05f) return
        val sw = sin(cat.phi + phase) * w * 3.4f
        // Only the positive half of the cosine lifts the foot, so the foot stays on the ground for
        // half of each stride.
        val up = max(0f, cos(cat.phi + phase)) * w * 2.2f
        val fx = (mix(hipX + sw, sitFoot, S) + reach) * fb + apart * lat
        var ex = fx
        var ey = -1.2f - up
        // Pull the foot towards an override point by weight ow
        if (over != null) {
            ex = mix(ex, over.x, ow)
            ey = mix(ey, over.y, ow)
        }
        // The hip takes 80% of the lateral spread, so the legs splay slightly outward towards the
        // feet.
        scope.drawLine(c, Offset(hipX * fb + apart * lat * 0.8f, hipY), Offset(ex, ey), strokeWidth = legs * 2.9f, cap = StrokeCap.Round)
    }

    private fun drawTorso(scope: DrawScope, S: Float, L: Float, ab: Float, body: Color, fb: Float, bx: Float, by: Float, B: Float, cat: EdgeCat, br: Float, lat: Float, top: Color) {
        scope.withTransform({
            translate(bx, by)
            rotate(degrees = (mix(0f, -32f, S) + B * 15f + cat.wig * 1.6f) * fb, pivot = Offset.Zero)
        }) {
            val rx = mix(8.8f, mix(11.8f, 13.2f, L), ab) - 0.12f * br
            val ry = mix(6.9f, 6.5f, L) + 0.2f * br + lat * S * 2.6f
            drawOval(body, Offset(-rx, -ry), Size(2 * rx, 2 * ry), 1f)
            drawOval(top, Offset(-rx * 0.62f, -ry * 0.82f), Size(rx * 1.2f, ry * 0.8f), 0.55f)
        }
        // The haunch shows only when mostly sitting, and it fades in with S as its alpha.
        if (S > 0.3f && L < 0.5f) {
            val hw = mix(15f, 12.5f, ab)
            scope.drawOval(body, Offset(-6.25f * fb - hw / 2f, -9.6f), Size(hw, 9.6f), S)
        }
    }

    private fun drawHead(scope: DrawScope, cat: EdgeCat, hx: Float, hy: Float, body: Color, top: Color, eyesOn: Float, fh: Float, screen: Color, hi: Color, white: Color, lines: Color) {
        scope.withTransform({ rotate(degrees = cat.tilt.x, pivot = Offset(hx, hy)) }) {
            listOf(-1f to cat.earL.x, 1f to cat.earR.x).forEach { (side, e) ->
                withTransform({
                    translate(hx, hy)
                    rotate(degrees = e * 11f, pivot = Offset(side * 5f, -5f))
                }) {
                    val p = Path().apply {
                        moveTo(8f * side, -3f)
                        lineTo(6.2f * side, -12.4f)
                        lineTo(
                            0.9f * side,
                            -6.6f
                        )
                        close()
                    }
                    drawPath(p, body)
                    // The same-colour stroke rounds the ear's sharp corners.
                    drawPath(p, body, style = Stroke(width = 1.2f, join = StrokeJoin.Round))
                }
            }
            drawOval(body, Offset(hx - 8.5f, hy - 7.5f), Size(17f, 15f), 1f)
            drawOval(top, Offset(hx - 5.6f, hy - 7f), Size(11.2f, 5.4f), 0.45f)

            // This returns from the whole head transform, so the mouth and head highlight below
            // are skipped too.
            if (eyesOn < 0.05f) return@withTransform
            listOf(-1f, 1f).forEach { side ->
                val ex = hx + side * 3.5f + cat.gx.x * 0.7f * fh
                val ey = hy + 0.2f + cat.gy.x * 0.45f
                val rx = (1f + cat.wide.x * 0.12f) * 2.65f * eyesOn
                val ry = ((1f + cat.wide.x * 0.14f) * 3f) * (1f - cat.blink)
                // From 0.92 on, the eye is drawn as a flat line instead of a squashed oval.
                if (cat.blink >= 0.92f) {
                    drawLine(screen, Offset(ex - 2.5f, ey + 0.5f), Offset(ex + 2.5f, ey + 0.5f), strokeWidth = 1f, cap = StrokeCap.Round)
                } else {
                    // The 0.6 floor keeps the oval and its clip path from collapsing while the
                    // blink closes. At blink 0.9, ry is about 0.3.
                    val ryv = max(ry, 0.6f)
                    drawOval(screen, Offset(ex - rx, ey - ryv), Size(2 * rx, 2 * ryv), 1f)
                    val clip = Path().apply { addOval(Rect(ex - rx, ey - ryv, ex + rx, ey + ryv)) }
                    clipPath(clip, clipOp = ClipOp.Intersect) {
                        if (cat.glyph == "^") {
                            drawLine(white, Offset(ex - 1.5f, ey + 0.9f), Offset(ex, ey - 0.9f), strokeWidth = 0.8f, cap = StrokeCap.Round)
                            drawLine(white, Offset(ex, ey - 0.9f), Offset(ex + 1.5f, ey + 0.9f), strokeWidth = 0.8f, cap = StrokeCap.Round)
                        } else if (cat.glyph == "!") {
                            drawLine(white, Offset(ex, ey - 1.8f), Offset(ex, ey + 0.5f), strokeWidth = 0.9f, cap = StrokeCap.Round)
                            drawCircle(white, 0.5f, Offset(ex, ey + 1.7f))
                        } else {
                            // Scrolling "text" lines inside the eye; the lowest line is highlighted
                            repeat(4) { i ->
                                val n = cat.scroll * 1.2f + i
                                // toInt truncates toward zero, which equals floor only while n is
                                // non-negative.
                                val row = n.toInt()
                                // Line i sits (frac + 3 - i) * 1.5 above the eye's bottom edge. As
                                // frac nears 1, each line reaches the slot of the line above, so
                                // the wrap to the next row is seamless.
                                val yy = ey + ryv - (n - row + (3 - i)) * 1.5f + 0.2f
                                // The +40 keeps the sum non-negative when side is -1 (for rows of
                                // -4 or more), because Kotlin's % keeps the dividend's sign.
                                // Lengths therefore run from 1.6 to 4.08.
                                val len = 1.6f + (((row * 7 + side.toInt() * 5 + i * 3 + 40) % 5) * 0.62f)
                                drawLine(
                                    if ((i == 3) || cat.bright > 0.5f) white else lines,
                                    Offset(ex - rx + 0.8f, yy),
                                    Offset(ex - rx + 0.8f + len, yy),
                                    strokeWidth = 0.5f,
                                    cap = StrokeCap.Butt,
                                    alpha = if (i == 3) 1f else 0.72f,
                                )
                            }
                        }
                    }
                }
            }

            if (cat.mouth.x > 0.05f) {
                // Left edge hx + fh - 1.5m with width 3m centres the mouth on hx + fh.
                drawOval(screen, Offset(hx + fh - cat.mouth.x * 1.5f, hy + 3.4f), Size(3 * cat.mouth.x, 3.2f * cat.mouth.x))
                drawOval(hi, Offset(hx + fh - cat.mouth.x * 0.8f, hy + 4.9f), Size(1.6f * cat.mouth.x, 1.4f * cat.mouth.x))
            }
            drawCircle(hi, 0.55f, Offset(hx - 5.4f * fh, hy - 4.2f), alpha = 0.8f)
        }
    }

}
