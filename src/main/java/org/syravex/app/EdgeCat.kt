package org.syravex.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random
import kotlin.sequences.iterator

class EdgeCat {
    private var airV = 0f
    private var asleep = false
    private var blink = 0f                     // 0 open .. 1 closed
    private var bright = 0f
    private var floor = 0f                     // latest floor reported by stand()
    private var glyph: String? = null
    private var groundV = 0f
    private var hopHeight = 0f; private var hopVelocity = 0f
    private var inThink = false
    private var lids = false                   // while set, no blinking
    private var phase = 0f                     // walk-cycle clock
    private var scroll = 0f
    private var t = 0f
    private var tailPh = 0f
    private var wig = 0f
    /**
     * The fixed seed makes every run produce the same random sequence.
     */
    private val rnd = Random(5)
    var width = 360f
    var x = 300f                               // walk position
    var ground = Float.NaN                     // resting floor; set on first stand() and on rest()
    private var facing = -1f                   // -1 faces left, +1 faces right
    private val yawH = Sp(-PI.toFloat() / 2f, 120f, 17f)
    private val yawBack = Sp(-PI.toFloat() / 2f, 44f, 11f)    // body direction, stored as a rotation angle
    private val yawT = Sp(-PI.toFloat() / 2f, 18f, 7f)
    private val bow = Sp(0f, 30f, 9f)
    private val low = Sp(0f, 70f, 13f)
    private val pawF = Sp(0f, 60f, 12f)
    private val pawH = Sp(0f, 60f, 12f)
    private val tilt = Sp(0f, 90f, 10f)
    private val dip = Sp(0f, 90f, 13f)
    private val mouth = Sp(0f, 60f, 12f)
    private val walk = Sp(0f, 34f, 11f)
    private val sitAmount = Sp(1f, 60f, 12f)  // 0 = standing up, 1 = sitting down
    private val loaf = Sp(0f, 26f, 8f)
    private val squash = Sp(0f, 210f, 10f)
    private val gazeX = Sp(0f, 900f, 52f)   // lateral glance
    private val gy = Sp(0f, 900f, 52f)      // up/down glance
    private val wide = Sp(0f, 240f, 16f)    // eye widening
    private val leftEar = Sp(0f, 210f, 9f)
    private val rightEar = Sp(0f, 210f, 9f)
    private val tailKick = Sp(0f, 90f, 5f)
    private var speed = 2.2f
    private val bits = ArrayList<Bit>()

    private val springs = listOf(
        gazeX, gy, wide, leftEar, rightEar, squash,
        yawH, yawBack, yawT,
        walk, sitAmount, loaf, tailKick,
        bow, low, pawF, pawH, tilt, dip, mouth,
    )

    private var main = Act(brain())
    private val blinking = Act(blinks())
    private var lastAct = ""
    private val lightLavender = Color(0xFFC9CEFF).toArgb()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    // uniform random value in [a, b)
    private fun R(a: Float, b: Float) = (b - a) * rnd.nextFloat() + a

    val moving get() = walk.x > .02f || hopHeight > 0 || abs(squash.x) > .01f || abs(yawBack.v) > .03f
        || abs(yawT.v) > .03f || abs(yawH.v) > .03f || wig != 0f || abs(tilt.v) > .3f
        || pawF.x > .02f || pawH.x > .02f || abs(groundV) > 1f || abs(tailKick.x) > .05f

    fun poke() {
        if (inThink) {
            squash.v -= 1f
            leftEar.v -= 6f; rightEar.v += 6f
            // The small non-zero height marks a hop as started, so repeated pokes mid-hop do not
            // restart it.
            if (hopHeight == 0f) { hopVelocity = 56f; hopHeight = 0.01f }
        } else {
            // wakes the sleeping cat, otherwise startles it
            main = Act(if (asleep) wake() else startled())
        }
    }

    /**
     * ground is set only once, while floor follows every call.
     */
    fun stand(y: Float) { if (ground.isNaN()) ground = y; floor = y }

    // back to the resting pose: on the floor, sitting, body turned to -0.6 rad
    fun rest() {
        ground = floor; sitAmount.x = 1f; sitAmount.t = 1f
        // The upper bound is raised to at least 30, so coerceIn always gets a non-empty range,
        // even when width is under 60.
        x = x.coerceIn(30f, max(30f, width - 30f))
        for (s in listOf(yawH, yawBack, yawT)) { s.x = -0.6f; s.t = -0.6f }
    }

    // eases f from 0 to 1 over dur, one step per frame
    private fun tween(dur: Float, f: (Float) -> Unit) = iterator {
        val t0 = t
        while (true) {
            val p = (t - t0) / dur
            if (p >= 1f) break
            f(io(p))
            yield(0f)
        }
        // This runs after the loop, so f always ends at exactly 1, even when a frame lands past
        // dur.
        f(1f)
    }

    private fun oneBlink() = iterator {
        blink = 0.55f; yield(0.035f)
        blink = 1f; yield(0.06f)
        blink = 0.55f; yield(0.045f)
        blink = 0f
    }

    private fun blinks() = iterator {
        while (true) {
            yield(R(2.0f, 5.4f))
            // The timer keeps cycling while blinks are suppressed.
            if (!asleep && !lids) {
                yieldAll(oneBlink())
                // One blink in five is followed by a second one.
                if (rnd.nextFloat() < .20f) { yield(.10f); yieldAll(oneBlink()) }
            }
        }
    }

    // glance around n times, then look back to the middle
    private fun lookAround(n: Int) = iterator {
        repeat(n) {
            gazeX.t = R(-1f, 1f)
            gy.t = R(-0.5f, 0.5f)
            yield(R(0.4f, 1.1f))
        }
        gazeX.t = 0f
        gy.t = 0f
    }

    // Target a new angle for s, choosing the shortest way around the circle.
    private fun turnSpring(s: Sp, a: Float) {
        // Kotlin's % keeps the dividend's sign, so 2π is added and the remainder taken again,
        // which puts d in [-π, π). For example, x = 0 and a = 3π/2 give d = -π/2, a quarter turn
        // back rather than three quarters forward.
        var d = ((a - s.x + PI.toFloat()) % (2f * PI.toFloat()) + (2f * PI.toFloat())) % (2f * PI.toFloat()) - PI.toFloat()
        // If the move is a diameter flip (~180°), the direction is ambiguous;
        // route it along the current lean.
        if (abs(abs(d) - PI.toFloat()) < 0.25f) d = -sign(sin(s.x)) * PI.toFloat()
        // The target is left unwrapped (x + d), so the spring never jumps across a 2π seam, and
        // the angle may grow past ±2π over many turns.
        s.t = s.x + d
    }
    // Turn head, body and tail together (each spring eases at its own stiffness).
    private fun face(a: Float) { turnSpring(yawH, a); turnSpring(yawBack, a); turnSpring(yawT, a) }
    private fun side(d: Float) = PI.toFloat() * d / 2

    // a few steps in place for dur: the walk cycle advances once per frame
    private fun steps(dur: Float) = iterator {
        val t0 = t
        walk.t = 0.42f
        while (t - t0 < dur) {
            phase += 0.0890118f
            yield(0f)
        }
        walk.t = 0f
    }

    private fun faceSide(d: Float) = iterator {
        // sin(side(d)) equals d, so this returns early when the body already targets that side and
        // is not sitting.
        if (abs(sin(yawBack.t) - d) <= 0.05f && sitAmount.t <= 0.5f) return@iterator
        // The cat stands up first, then waits before turning.
        if (sitAmount.t > 0.5f) { sitAmount.t = 0f; yield(0.28f) }
        facing = d
        face(side(d))
        gazeX.t = 0f
        gy.t = 0f; yieldAll(steps(0.62f)) // the body comes round in its own time
    }

    // walk to nx at speed scaled by pace
    private fun walkTo(nx: Float, pace: Float) = iterator {
        val d = if (nx < x) -1f else 1f
        yieldAll(faceSide(d))
        walk.t = 0.42f
        while (abs(nx - x) > 1f) {
            // The step is capped at the remaining distance, so x never overshoots. With speed 2.2
            // and pace 1, a gap of 1.5 closes in one step.
            x += d * min(speed * pace, abs(nx - x))
            phase += 0.0890118f
            yield(0f)
        }
        walk.t = 0f
    }
}
