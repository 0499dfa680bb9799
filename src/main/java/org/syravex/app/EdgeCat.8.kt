package org.syravex.app

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class EdgeCat {
    private var airV = 0f                    // horizontal velocity while airborne
    private var asleep = false
    internal var bright = 0f                 // strength of the glow behind the cat
    private var floor = 0f                   // target ground height
    private var groundV = 0f
    private var hop = 0f                     // height above the ground while jumping
    private var hopV = 0f
    private var inThink = false
    internal var phi = 0f                    // walk cycle phase
    private var scroll = 0f                  // accumulated screen scroll
    internal var t = 0f                      // time in seconds
    private var tailPh = 0f
    internal var wig = 0f
    internal val rnd = Random(5)
    var x = 300f
        private set
    // smoothed ground height, eases toward floor
    private var ground = Float.NaN

    private val yawH   = Sp(-PI.toFloat()/2f, 120f, 17f)   // head turn (gaze tracks it)
    private val yawB   = Sp(-PI.toFloat()/2f, 44f, 11f)    // body turn
    private val yawT   = Sp(-PI.toFloat()/2f, 18f, 7f)     // tail: softer, trails the head
    private val bow    = Sp(0f, 30f, 9f)
    private val low    = Sp(0f, 70f, 13f)
    internal val pawF  = Sp(0f, 60f, 12f)
    internal val pawH  = Sp(0f, 60f, 12f)
    private val dip    = Sp(0f, 90f, 13f)
    internal val walk  = Sp(0f, 34f, 11f)
    private val sit    = Sp(1f, 60f, 12f)                  // 1 upright sit <-> 0 four-on-floor
    private val loaf   = Sp(0f, 26f, 8f)                   // curls into a loaf
    private val sq     = Sp(0f, 210f, 10f)                 // squash and stretch
    internal val gx    = Sp(0f, 900f, 52f)                 // gaze offset, moves fastest
    internal val gy    = Sp(0f, 900f, 52f)
    internal val earL  = Sp(0f, 210f, 9f)
    internal val earR  = Sp(0f, 210f, 9f)
    private val tailKick = Sp(0f, 90f, 5f)
    internal var speed = 2.2f                // screen scroll speed
    // bits drawn as fading characters
    private val bits = ArrayList<Bit>()
    private val springs = listOf(gx, gy, wide, earL, earR, sq,
        yawH, yawB, yawT, walk, sit, loaf, tailKick, bow, low, pawF, pawH, tilt, dip, mouth)
    private var main = Act(brain())
    private val blinking = Act(blinks())
    private var lastAct = ""
    private val lightLavender = Color(0xFFC9CEFF).toArgb()
    private val paint: Paint

    // Endless behaviour sequence: picks a weighted random act (never repeating the last one,
    // except walking), plays it, then pauses for a moment.
    private fun brain(): Iterator<Float> = iterator {
        yield(0.6f)
        val acts = listOf("walk" to 9f, "sit" to 5f, "leaves" to 2.5f, "nap" to 2f, "trot" to 2.5f,
            "lookback" to 2.5f, "greet" to 2.5f, "away" to 1.2f, "stretch" to 1.6f, "groom" to 1.6f,
            "scratch" to 1.2f, "yawn" to 1.2f, "shake" to 0.8f, "spin" to 1f, "pounce" to 1.6f,
            "bounces" to 0.8f)
        while (true) {
            // Drops the previous act so it cannot play twice in a row, but walking stays eligible
            // and may repeat.
            val can = acts.filter { it.first != lastAct || it.first == "walk" }
            var r = rnd.nextFloat() * can.sumOf { it.second.toDouble() }.toFloat()
            // Subtracts weights in turn until r drops to zero or below; the "walk" fallback covers
            // float rounding leaving r just above zero after the last weight.
            val pick = can.firstOrNull { r -= it.second; r <= 0f }?.first ?: "walk"
            lastAct = pick
            yieldAll(named(pick))
            yield(R(0.4f, 1.6f))
        }
    }

    fun tick() {
        // Fixed 1/120 s step, so simulated speed follows how often tick is called, not real frame
        // time.
        val d = 1f / 120f
        t += d
        // A requested act is consumed once and cleared, then replaces whatever the brain was
        // playing.
        CatWorld.act?.let { CatWorld.act = null; main = Act(named(it)) }
        if (CatWorld.thinking && !inThink) main = Act(thinks())

        // A finished sequence restarts the brain, which begins again with its 0.6 s pause.
        main.step(d); if (main.done) main = Act(brain())
        blinking.step(d)
        for (s in springs) s.step(d)

        // ground eases toward the floor; a big step makes the cat hop
        val gap = floor - ground
        // Hops only start from the ground; setting hop slightly above zero is what enters the jump
        // branch below.
        if (abs(gap) > 12f && hop == 0f) { hopV = 80f; hop = 0.01f }
        // Spring toward floor with stiffness 90 and damping 15, a damping ratio near 0.79, so it
        // settles with a slight overshoot.
        groundV += (90f * gap - groundV * 15f) * d
        ground += groundV * d

        // jump physics
        if (hop > 0f) {
            x += airV * d
            // Gravity of 420: a hop launched at 80 peaks after about 0.19 s at about 7.6 units,
            // landing about 0.38 s later.
            hopV -= 420f * d
            hop += hopV * d
            // Clamping hop to exactly zero re-arms the hop trigger; the ears get opposite kicks so
            // they splay on landing.
            if (hop <= 0f) { // landed: everything springy gets a nudge
                hop = 0f; hopV = 0f; airV = 0f
                sq.v += 1.6f; earL.v += 4f; earR.v -= 4f
            }
        }
        tailPh += (if (asleep) 0.35f else 1.1f) * d
        scroll += speed * d
        val bi = bits.iterator()
        // Removing through the iterator avoids modifying the list while looping over it.
        while (bi.hasNext()) { val b = bi.next(); b.life -= d; b.x += b.vx * d; b.y += b.vy * d; if (b.life <= 0f) bi.remove() }
    }

    fun draw(s: DrawScope, cx: Float, gy0: Float, density: Float) = with(s) {
        val u = density * 0.72f
        // Springs overshoot, so the blend weights are clamped to 0..1 before mixing.
        val S = sit.x.coerceIn(0f, 1f)
        val L = loaf.x.coerceIn(0f, 1f)
        val breath = sin(t * if (asleep) 1.25f else 1.9f)
        val body = Color(0xFF8893FA)
        val far = Color(0xFF6A74E2)
        val top = Color(0xFFA9B2FF)
        val hi = Color(0xFFC9CEFF)
        val screen = Color(0xFF0F0F4A)
        val lines = Color(0xFFAEB6FF)
        val white = Color(0xFFF4F5FF)

        // glow behind the cat
        val mid = Offset(cx, gy0 - (hop + 15f) * u)
        drawCircle(Brush.radialGradient(listOf(body.copy(alpha = bright * 0.2f + 0.34f), Color.Transparent),
            center = mid, radius = u * 32f),
            radius = u * 32f, center = mid)

        val fh = sin(yawH.x); val fb = sin(yawB.x); val ft = sin(yawT.x)
        val ab = abs(fb); val lat = 1f - ab
        // Past this turn the head is drawn before the torso and the tail after it, so the far side
        // is hidden.
        val behindHead = cos(yawB.x) < -0.2f
        // eyes fade out as the head turns away
        val yawCat = ((cos(yawH.x) + 0.5f) / 0.5f).coerceIn(0f, 1f)

        withTransform({
            // Screen y grows downward, so subtracting hop lifts the cat.
            translate(cx, gy0 - hop * u)
            // Widens as it flattens: sq = 0.4 gives 1.2 times the width and 0.8 times the height.
            scale((sq.x * 0.5f + 1f) * u, (1f - sq.x * 0.5f) * u, Offset.Zero)
        }) {
            // tail: a quadratic curve of dots, swinging with the tail yaw
            fun tail() {
                val tx0 = mix(mix(-9.5f, -7.5f, S), -9f, L)
                val ty0 = mix(mix(-12.5f, -3.4f, S), -4f, L)
                val tx1 = mix(mix(-19f, -18f, S), -14f, L)
                val ty1 = mix(mix(-16f, -2f, S), -1.6f, L)
                val tx2 = mix(mix(-16.5f, -19f, S), -3f, L)
                val ty2 = mix(mix(-27f, -9.5f, S), -1.6f, L)
                val tl = 1f - abs(ft)
                for (i in 0 until 15) {
                    val q = i / 14f
                    val v = 1f - q
                    // Scaling by q squared keeps the tail root still while the tip sways; a loaf
                    // damps the sway.
                    val wave = q * q * (sin(tailPh * 2.1f - 3f * q) * 3.2f * (1f - L) + tailKick.x * 2.2f)
                    // Quadratic Bezier through three control points; x is scaled by the tail yaw
                    // sine, so the curve narrows as the tail turns toward the viewer.
                    val xx = (v * v * tx0 + 2f * v * q * tx1 + q * q * tx2) * ft + wave +
                        tl * q * q * 9f * (S + 0.3f) * (if (ft >= 0f) -1f else 1f)
                    val yy = v * v * ty0 + 2f * v * q * ty1 + q * q * ty2
                    drawCircle(body, mix(2.1f, 1.25f, q), Offset(xx, yy))
                }
            }

            // ---------------- body geometry ----------------
            val w = walk.x.coerceIn(0f, 1f)
            val legs = 1f - L
            val B = bow.x
            val lo = low.x
            val hipF = mix(-8f, -9f, S) + lo * 3f + 2.5f * B
            val hipR = mix(-8f, -4.5f, S) + lo * 1f - 2f * B
            val bx = mix(mix(0f, -2f, S), 0f, L) * fb + wig * 0.4f
            val by = mix(mix(-11.6f - sin(phi * 2f) * w * 0.4f, -9.6f, S), -6.6f, L) + 3.2f * lo
            // head: anchored on the neck, swings with yaw
            val hb = sin(phi * 2f + 0.8f) * w * 0.7f - 0.25f * breath
            val hf = fb * 0.6f + 0.4f * fh
            val hx = mix(mix(10.8f, 6.6f, S), 10.2f, L) * hf + gx.x * 0.9f * fh + (2.2f * B + 1.5f * lo) * fb
            val hy = mix(mix(-20f, -24.6f, S), -10.2f, L) + hb + gy.x * 0.6f + 4.5f * lo + B * 5f + dip.x

            // near-side legs
            val nearF = {
                drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(3.6f, 3f, S), hipF, 0f, body, 3.2f, -3.4f,
                    if (B > 0f) B * 5f else 0f)
            }
            val nearR = {
                drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(-9.6f, -8f, S), hipR, 0.5f * PI.toFloat(), body,
                    -5f, 6.2f, if (B < 0f) 5f * B else 0f)
            }

            // draw order depends on whether the cat faces away
            if (!behindHead) tail()
            drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(3.6f, 3f, S), hipF, PI.toFloat(), far, 3.2f, -3.4f,
                if (B > 0f) B * 5f else 0f)
            drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(-9.6f, -8f, S) + wig, hipR, 1.5f * PI.toFloat(), far,
                -5f, 6.2f, if (B < 0f) 5f * B else 0f)
            if (behindHead) drawHead(this, this@EdgeCat, hx, hy, body, top, yawCat, fh, screen, hi, white, lines)
            drawTorso(this, S, L, ab, body, fb, bx, by, B, this@EdgeCat, breath, lat, top)
            // Raised paws (0.2 or more) are drawn after the head so they overlap it.
            if (pawF.x < 0.2f) nearF()
            if (pawH.x < 0.2f) nearR()
            if (!behindHead) drawHead(this, this@EdgeCat, hx, hy, body, top, yawCat, fh, screen, hi, white, lines)
            if (pawF.x >= 0.2f) nearF()
            if (pawH.x >= 0.2f) nearR()
            if (behindHead) tail()
        }

        if (bits.isNotEmpty()) {
            val c = drawContext.canvas.nativeCanvas
            paint.textSize = 7.5f * density
            for (b in bits) {
                paint.color = lightLavender
                // Alpha follows remaining life, capped at 90%: at half life it is about 114 of
                // 255.
                paint.alpha = (255 * (b.life / b.full).coerceIn(0f, 1f) * 0.9f).toInt()
                // Bit positions are in world x, so the cat's x is subtracted to place them
                // relative to the cat.
                c.drawText(b.ch, cx + (b.x - x) * density, gy0 - b.y * density, paint)
            }
        }
    }
}
