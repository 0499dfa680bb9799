/*
 * Animates and draws a small procedural cat on a Compose canvas. Behaviour lives in Kotlin
 * iterator routines, each wrapped in Act and stepped once per tick(): a main routine that is
 * brain(), a name requested through CatWorld.act or thinks() while CatWorld.thinking is set, plus
 * an endless blink routine. Routines write the t and v fields of the Spring properties, set flags
 * such as lids, asleep and glyph, and add floating text Bits. tick() then steps every spring, the
 * ground easing, the hop physics and the Bit lifetimes by STEP. draw() only reads that state, so
 * nothing moves unless tick() runs between frames, and the host reports its floor through stand().
 */
package org.syravex.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * A cat whose routines are iterators of per-frame yields. Each routine moves the
 * body through springs ([Spring]) and throws off little [Bit]s as it goes.
 * Procedural cat drawn with Compose: torso, legs and head, animated through springs.
 */
class EdgeCat {
    /**
     * Horizontal speed added to x only while a hop is in the air; pounce() sets it and landing in
     * tick() sets it back to zero.
     */
    private var airV = 0f
    /**
     * Set by nap() and cleared by wake() and thinks(); it suppresses the blink routine, slows the
     * breathing and tail sway, and makes poke() wake the cat rather than startle it.
     */
    private var asleep = false
    private var blink = 0f                     // 0 open .. 1 closed
    /**
     * Runs from 0 to 1 and is set by thinks(); it raises the halo alpha in draw() and turns every
     * eye line white once it passes 0.5.
     */
    private var bright = 0f
    private var floor = 0f                     // latest floor reported by stand()
    /**
     * "^" or "!" replaces the scrolling lines inside the eyes; any other value, null included,
     * shows the lines.
     */
    private var glyph: String? = null
    /**
     * Velocity of ground as it chases floor in tick().
     */
    private var groundV = 0f
    /**
     * hopHeight above 0 means airborne; routines start a hop by setting a launch speed and
     * hopHeight = 0.01 so the airborne branch in tick() picks it up, and landing puts both back to
     * 0.
     */
    private var hopHeight = 0f; private var hopVelocity = 0f
    /**
     * True while thinks() runs; keeps tick() from restarting it every frame and makes poke() only
     * jolt the cat.
     */
    private var inThink = false
    private var lids = false                   // while set, no blinking
    private var phase = 0f                     // walk-cycle clock
    /**
     * Grows by speed each tick and drives the eye lines, so it stands still while speed is 0
     * during a nap.
     */
    private var scroll = 0f
    /**
     * Animation time, advanced by STEP in tick(); every timed loop in the routines measures its
     * duration against it.
     */
    private var t = 0f
    private var tailPh = 0f
    /**
     * Crouch wiggle offset, set only by pounce(); any nonzero value counts as moving.
     */
    private var wig = 0f
    /**
     * Fixed seed, so the random choices come in the same order on each run.
     */
    private val rnd = Random(5)
    /**
     * Walkable width; routines clamp positions and pick new ones inside it, usually with a margin.
     */
    var width = 360f
    var x = 300f                               // walk position
    var ground = Float.NaN                     // resting floor; set on first stand() and on rest()
    private var facing = -1f                   // -1 faces left, +1 faces right
    /**
     * The yaw springs start at -π/2, which is side(-1), matching facing = -1.
     */
    private val yawH = Spring(-PI.toFloat() / 2f, 120f, 17f)
    private val yawBack = Spring(-PI.toFloat() / 2f, 44f, 11f)    // body direction, stored as a rotation angle
    private val yawT = Spring(-PI.toFloat() / 2f, 18f, 7f)
    private val bow = Spring(0f, 30f, 9f)
    private val low = Spring(0f, 70f, 13f)
    private val pawF = Spring(0f, 60f, 12f)
    private val pawH = Spring(0f, 60f, 12f)
    private val tilt = Spring(0f, 90f, 10f)
    private val dip = Spring(0f, 90f, 13f)
    private val mouth = Spring(0f, 60f, 12f)
    private val walk = Spring(0f, 34f, 11f)
    private val sitAmount = Spring(1f, 60f, 12f)  // 0 = standing up, 1 = sitting down
    private val loaf = Spring(0f, 26f, 8f)
    private val squash = Spring(0f, 210f, 10f)
    private val gazeX = Spring(0f, 900f, 52f)   // lateral glance
    private val gazeY = Spring(0f, 900f, 52f)      // up/down glance
    private val wide = Spring(0f, 240f, 16f)    // eye widening
    private val leftEar = Spring(0f, 210f, 9f)
    private val rightEar = Spring(0f, 210f, 9f)
    /**
     * Routines mostly add to its v to flick the tail; draw() adds tailKick.x into the tail wave.
     */
    private val tailKick = Spring(0f, 90f, 5f)
    /**
     * Step per frame before the pace factor, and also the eye scroll rate; nap() sets it to 0 and
     * wake() and thinks() restore 2.2.
     */
    private var speed = 2.2f
    /**
     * Floating text particles; tick() moves and expires them and draw() renders them with the
     * native canvas.
     */
    private val bits = ArrayList<Bit>()

    /**
     * Every Spring property above appears here, and tick() steps only this list, so a spring added
     * without an entry here would never move.
     */
    private val springs = listOf(
        gazeX, gazeY, wide, leftEar, rightEar, squash,
        yawH, yawBack, yawT,
        walk, sitAmount, loaf, tailKick,
        bow, low, pawF, pawH, tilt, dip, mouth,
    )

    /**
     * The single behaviour routine in charge; tick() replaces it when it finishes, when CatWorld
     * names an act or when thinking starts, and poke() can replace it too.
     */
    private var main = Act(brain())
    /**
     * Runs beside main for the whole life of the cat and never finishes.
     */
    private val blinking = Act(blinks())
    /**
     * Name of the act brain() picked last, used to avoid picking it twice in a row.
     */
    private var lastAct = ""
    private val lightLavender = Color(0xFFC9CEFF).toArgb()
    /**
     * Shared paint for the floating bits: monospace, centred on the x given to drawText, with fake
     * bold.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    // uniform random value in [a, b)
    private fun rand(a: Float, b: Float) = (b - a) * rnd.nextFloat() + a

    /**
     * True while any spring, hop, ground motion or wiggle is above its small threshold, for
     * example walk.x of 0.03 or tailKick.x of 0.06; it reads false once every one of them has
     * settled below its limit.
     */
    val moving get() = walk.x > .02f || hopHeight > 0 || abs(squash.x) > .01f || abs(yawBack.v) > .03f
        || abs(yawT.v) > .03f || abs(yawH.v) > .03f || wig != 0f || abs(tilt.v) > .3f
        || pawF.x > .02f || pawH.x > .02f || abs(groundV) > 1f || abs(tailKick.x) > .05f

    fun poke() {
        // While thinking, the cat only jolts in place with a squash and flipped ears, and a hop
        // starts only when it is grounded, so repeated pokes don't stack launches.
        if (inThink) {
            squash.v -= 1f
            leftEar.v -= 6f; rightEar.v += 6f
            if (hopHeight == 0f) { hopVelocity = 56f; hopHeight = 0.01f }
        } else {
            // wakes the sleeping cat, otherwise startles it
            main = Act(if (asleep) wake() else startled())
        }
    }

    /**
     * The first call sets ground directly, so it starts at the first floor instead of easing
     * there; later calls move only floor, which ground chases in tick().
     */
    fun stand(y: Float) { if (ground.isNaN()) ground = y; floor = y }

    // back to the resting pose: on the floor, sitting, body turned to -0.6 rad
    fun rest() {
        // Both the value and the target are set, so the pose is taken at once rather than eased
        // into.
        ground = floor; sitAmount.x = 1f; sitAmount.t = 1f
        // The max() keeps the range valid when width is under 60; otherwise the lower bound would
        // exceed the upper one, which coerceIn rejects.
        x = x.coerceIn(30f, max(30f, width - 30f))
        for (s in listOf(yawH, yawBack, yawT)) { s.x = -0.6f; s.t = -0.6f }
    }

    // eases f from 0 to 1 over dur, one step per frame
    private fun tween(dur: Float, f: (Float) -> Unit) = iterator {
        // Progress is the time since the start divided by dur; for example, dur 0.4 with 0.1 s
        // elapsed gives p = 0.25.
        val t0 = t
        while (true) {
            val p = (t - t0) / dur
            if (p >= 1f) break
            f(easeInOut(p))
            yield(0f)
        }
        // The closing call with exactly 1 guarantees the end value even when the last frame's p
        // fell short.
        f(1f)
    }

    /**
     * Half closed, shut, half closed, then open, about 0.14 s in all; it changes only blink and
     * leaves lids alone.
     */
    private fun oneBlink() = iterator {
        blink = 0.55f; yield(0.035f)
        blink = 1f; yield(0.06f)
        blink = 0.55f; yield(0.045f)
        blink = 0f
    }

    /**
     * Waits 2.0 to 5.4 s between blinks and skips while asleep or while a routine holds lids;
     * about one time in five a second blink follows 0.1 s later.
     */
    private fun blinks() = iterator {
        while (true) {
            yield(rand(2.0f, 5.4f))
            if (!asleep && !lids) {
                yieldAll(oneBlink())
                if (rnd.nextFloat() < .20f) { yield(.10f); yieldAll(oneBlink()) }
            }
        }
    }

    // glance around n times, then look back to the middle
    private fun lookAround(n: Int) = iterator {
        // Each glance picks fresh gaze targets and holds them for 0.4 to 1.1 s.
        repeat(n) {
            gazeX.t = rand(-1f, 1f)
            gazeY.t = rand(-0.5f, 0.5f)
            yield(rand(0.4f, 1.1f))
        }
        gazeX.t = 0f
        gazeY.t = 0f
    }

    // Target a new angle for s, choosing the shortest way around the circle.
    private fun turnSpring(s: Spring, a: Float) {
        // Wraps a - s.x into [-π, π); for example, s.x = 0 and a = 3π/2 give d = -π/2, a quarter
        // turn back instead of three quarters forward. Adding 2π before the second % keeps
        // Kotlin's signed remainder from going negative.
        var d = ((a - s.x + PI.toFloat()) % (2f * PI.toFloat()) + (2f * PI.toFloat())) % (2f * PI.toFloat()) - PI.toFloat()
        // If the move is a diameter flip (~180°), the direction is ambiguous;
        // route it along the current lean.
        if (abs(abs(d) - PI.toFloat()) < 0.25f) d = -sign(sin(s.x)) * PI.toFloat()
        // The target is relative to the current value, not a itself, so the stored angle may drift
        // past ±π over several turns.
        s.t = s.x + d
    }
    // Turn head, body and tail together (each spring eases at its own stiffness).
    private fun face(a: Float) { turnSpring(yawH, a); turnSpring(yawBack, a); turnSpring(yawT, a) }
    /**
     * Profile angle for a facing: side(1) = π/2 and side(-1) = -π/2, so sin(side(d)) equals d.
     */
    private fun side(d: Float) = PI.toFloat() * d / 2

    // a few steps in place for dur: the walk cycle advances once per frame
    private fun steps(dur: Float) = iterator {
        // Sets walk so the legs cycle and advances phase each frame while x stays put; because it
        // yields 0, the loop relies on tick() advancing t between resumes.
        val t0 = t
        walk.t = 0.42f
        while (t - t0 < dur) {
            phase += 0.0890118f
            yield(0f)
        }
        walk.t = 0f
    }

    private fun faceSide(d: Float) = iterator {
        // Nothing to do when the body's target already points within 0.05 of side d and the cat is
        // standing.
        if (abs(sin(yawBack.t) - d) <= 0.05f && sitAmount.t <= 0.5f) return@iterator
        // A seated cat stands up first and waits 0.28 s before turning.
        if (sitAmount.t > 0.5f) { sitAmount.t = 0f; yield(0.28f) }
        facing = d
        face(side(d))
        gazeX.t = 0f
        gazeY.t = 0f; yieldAll(steps(0.62f)) // the body comes round in its own time
    }

    // walk to nx at speed scaled by pace
    private fun walkTo(nx: Float, pace: Float = 1f) = iterator {
        // The direction is fixed at the start. Each frame moves min(speed × pace, distance left),
        // so the cat never overshoots; with speed 2.2 and pace 1 it covers 2.2 per frame, and the
        // last step covers whatever remains.
        val d = if (nx < x) -1f else 1f
        yieldAll(faceSide(d))
        walk.t = 0.42f
        // Stops once within 1 unit of nx.
        while (abs(nx - x) > 1f) {
            x += d * min(speed * pace, abs(nx - x))
            phase += 0.0890118f
            yield(0f)
        }
        walk.t = 0f
    }

    // Animations are iterators: each yielded value is how long to hold the change made before it.
    private fun turnToYou(a: Float = rand(-0.55f, 0.55f)): Iterator<Float> = iterator {
        // Angle 0 faces the viewer, since sin 0 = 0 makes fb zero in draw(); the default picks a
        // slight random turn. The sin comparison measures how different the profile is: sitting at
        // -π/2 (sin -1) with a = 0.3 (sin about 0.3) differ by 1.3, so the cat stands first.
        if (sitAmount.t > 0.5f && abs(sin(yawBack.x) - sin(a)) > 0.30f) {
            sitAmount.t = 0f   // sitting while facing elsewhere: stand up first
            yield(0.26f)
        }
        face(a)
        // Shuffles in place only when the body still has more than 0.5 rad to go.
        if (abs(yawBack.t - yawBack.x) > 0.50f) yieldAll(steps(0.60f))
    }

    /**
     * Stops walking and turns only the head most of the way toward the side behind, then blinks
     * and turns the head forward again; the body and facing stay as they were.
     */
    private fun lookBack(): Iterator<Float> = iterator {
        walk.t = 0f
        yield(0.15f)
        turnSpring(yawH, side(-facing) * 0.86f)
        leftEar.v += 4f
        tailKick.v += 4f
        yield(1.1f)
        yieldAll(oneBlink())
        yield(0.5f)
        turnSpring(yawH, side(facing))
        yield(0.5f)
    }

    /**
     * Faces nearly front on and sits, tilts the head to a random side with wider eyes, tilts back
     * less the other way, then blinks slowly with lids set so the blink routine cannot cut in.
     */
    private fun greet(): Iterator<Float> = iterator {
        yieldAll(turnToYou(rand(-0.15f, 0.15f)))
        sitAmount.t = 1f
        yield(0.5f)
        val s = if (rnd.nextBoolean()) 1f else -1f
        tilt.t = 13f * s
        wide.t = 0.5f
        leftEar.v += 4f
        yield(0.9f)
        tilt.t = -s * 7f
        wide.t = 0f
        yield(0.7f)
        tilt.t = 0f
        lids = true
        blink = 0.55f
        yield(0.09f)
        blink = 1f
        yield(0.4f)
        blink = 0.55f
        yield(0.09f)
        blink = 0f
        lids = false
        yield(0.5f)
    }

    /**
     * Turns body and tail to π and the head nearly there, which drops cos(yawBack.x) below -0.2 so
     * draw() shows the back. After sitting for a while it glances aside, stands and turns toward
     * the middle of the width.
     */
    private fun away(): Iterator<Float> = iterator {
        walk.t = 0f
        turnSpring(yawBack, PI.toFloat())
        turnSpring(yawT, PI.toFloat())
        turnSpring(yawH, 3.0787609f)
        yieldAll(steps(0.75f))
        sitAmount.t = 1f
        tailKick.v += 6f
        yield(1.1f)
        // The +0.001 keeps sign() from returning 0 when sin is exactly zero, so the glance always
        // goes to one side.
        turnSpring(yawH, sign(sin(yawBack.x) + 0.001f) * 1.2f)
        yield(1f)
        yieldAll(oneBlink())
        yield(0.6f)
        sitAmount.t = 0f
        yield(0.28f)
        // Turns toward the centre: a cat right of centre faces left.
        facing = if (x > width / 2) -1f else 1f
        face(side(facing))
        yieldAll(steps(0.7f))
    }

    // Sequence routines that drive the cat's stretching, grooming, scratching and shaking.
    // Each yielded value is the pause before the next step.
    private fun stretch(): Iterator<Float> = iterator {
        yieldAll(faceSide(facing))
        walk.t = 0f
        // Stand up first if the cat is sitting
        if (sitAmount.t > .5f) { sitAmount.t = 0f
            yield(.3f) }
        // A positive bow pushes the front legs forward in draw() (reach B × 5), while the later
        // -0.8 reaches with the hind legs instead; lids stays set so the blink routine leaves the
        // half-closed eyes alone.
        bow.t = 1f; leftEar.v += -3f; rightEar.v += 3f; tailKick.v += 3f; lids = true
        yield(.5f)
        blink = .7f
        yield(.9f)
        bow.t = -.8f; yield(.95f)
        blink = 0f; lids = false; bow.t = 0f; squash.v -= .5f
        yield(.45f)
    }

    /**
     * Sits front on, raises a front paw, which is drawn over the head once pawF passes 0.2, and
     * dips the head against it again and again.
     */
    private fun groom(): Iterator<Float> = iterator {
        yieldAll(turnToYou())
        sitAmount.t = 1f; yield(.45f)
        lids = true; blink = .5f
        // Adding 1e-3 before sign keeps the tilt from being zero when sin(yawBack.x) is exactly zero,
        // so the head always leans to one side, opposite the sign of sin(yawBack.x).
        pawF.t = 1f; dip.t = 1.6f; tilt.t = sign(sin(yawBack.x) + 1e-3f) * -6f
        yield(.45f)
        val t0 = t
        while (t - t0 < 2.2f) {
            // dip swings between 0.4 and 2.4 at 9 rad/s.
            dip.t = 1.4f + sin((t - t0) * 9f) * 1f
            // The eyes are shut for two 0.4 s slices and half open for the third, repeating every
            // 1.2 s.
            blink = if (((t - t0) * 2.5f).toInt() % 3 == 2) .6f else 1f
            yield(0f)
        }
        pawF.t = 0f; dip.t = 0f; tilt.t = 0f; blink = 0f; lids = false
        yield(.3f)
        yieldAll(oneBlink()); leftEar.v += 5f
        yield(.3f)
    }

    /**
     * Sits, leans the head away and lifts a hind paw, jitters the left ear for 1.5 s with the eyes
     * shut, then finishes with a shake.
     */
    private fun scratch(): Iterator<Float> = iterator {
        yieldAll(turnToYou())
        sitAmount.t = 1f; yield(.45f); lids = true
        tilt.t = sign(sin(yawBack.x) + 1e-3f) * -15f; pawH.t = 1f; yield(.28f)
        blink = 1f
        val t0 = t
        // Adds to the ear's velocity on every frame, so the ear keeps shuddering for the whole
        // loop.
        while (t - t0 < 1.5f) { leftEar.v += sin(t * 40f) * .9f; yield(0f) }
        pawH.t = 0f; tilt.t = 0f; blink = 0f; lids = false; yield(.25f)
        yieldAll(shake())
    }

    /**
     * Eight beats of 0.075 s swing the head tilt between +15 and -15 and push both ears together;
     * the tail joins only for the last four beats.
     */
    private fun shake(): Iterator<Float> = iterator { for (i in 0..7) {
        val d = if (i % 2 == 0) 1f else -1f
        tilt.t = 15f * d; leftEar.v += d * 7f; rightEar.v += d * 7f; if (i > 3) tailKick.v += 3f * d
        yield(.075f)
    }; tilt.t = 0f; yield(.4f) }

    /**
     * Sits front on, shuts the eyes, tips the head back and to one side, opens the mouth and
     * holds, then closes up.
     */
    private fun yawn() = iterator {
        yieldAll(turnToYou())
        sitAmount.t = 1f
        yield(0.4f)

        lids = true                                     // eyes squeeze shut
        dip.t = -1.2f
        tilt.t = -7f * sign(sin(yawBack.x) + 0.001f)
        leftEar.v -= 3f; rightEar.v += 3f
        mouth.t = 1f
        // The tween rewrites mouth.t every frame with the eased progress and ends at 1.
        yieldAll(tween(0.40f) { u ->
            mouth.t = u
        })
        yield(0.80f)                                   // hold the full yawn

        mouth.t = 0f
        dip.t = 0f; tilt.t = 0f
        yield(0.25f)
        yieldAll(tween(0.25f) { u -> })
        lids = false
        yield(0.30f)
    }

    // Startle, then a slow turn-around, a few head tilts and a blink.
    private fun spin() = iterator {
        // Faces the current side, throws the head toward the other side and shows wide eyes and a
        // "!" for 0.5 s before the slow turn starts.
        yieldAll(faceSide(facing)); walk.t = 0f               // face the way it was going
        turnSpring(yawH, side(-facing) * 0.9f)
        wide.t = 0.9f                              // wide-eyed!
        glyph = "!"; leftEar.v -= 5f
        yield(0.50f)
        glyph = null

        // Slow turn-around for a random duration.
        val s = -facing
        val t0 = t
        // The turn runs away from the current facing, and for 1.6 to 2.3 s the yaw targets creep
        // on every frame.
        val turnDur = rand(1.6f, 2.3f)
        walk.t = 0.8f
        while (t - t0 < turnDur) {
            // Each pass adds 9 × STEP ≈ 0.075 rad of body yaw. The loop ends only once t
            // advances past t0 + turnDur, so t must advance between resumes.
            yawBack.t = yawBack.t + s * 9f * STEP
            // The head leads the body by 0.7 rad and the tail trails by 0.3 in the turn direction.
            yawH.t = yawBack.t + 0.7f * s
            yawT.t = yawBack.t - s * 0.3f
            // Moves the body's value as well as its target, at 0.8 of the target's rate, so the
            // body keeps turning along with the target instead of only through the spring step.
            yawBack.x = yawBack.x + 9f * s * STEP * 0.8f
            phase += 0.15707965f
            yield(0f)
        }
        walk.t = 0f
        wide.t = 0f
        // Whichever profile the body ended nearest becomes the new facing, and face() settles all
        // three springs onto it.
        facing = if (sin(yawBack.x) >= 0f) 1f else -1f
        face(side(facing))
        yield(0.35f)
        sitAmount.t = 1f
        yield(0.30f)

        // Head tilts and eye darts for a few beats.
        for (i in 0 until 5) {
            // sin(i × 1.7) × 15 gives tilts of 0, about 14.9, about -3.8 and so on, an irregular
            // pattern that needs no random calls.
            tilt.t = sin(i * 1.7f) * 15f
            gazeX.t = sin(i * 1.3f)
            yield(0.24f)
        }
        tilt.t = 0f; gazeX.t = 0f

        yieldAll(oneBlink())
        yield(0.30f)
    }

    /** Face a spot beside her, crouch and wiggle, then leap onto it and scatter bits on landing. */
    private fun pounce(): Iterator<Float> = iterator {
        // Leaps toward the centre: d is +1 left of the middle, and the target lies 44 to 70 units
        // ahead.
        val d = if (x < width / 2) 1f else -1f
        val at = x + rand(44f, 70f) * d
        yieldAll(faceSide(d))
        walk.t = 0f
        // Marker bit at the target; its text is how it is found and removed after landing.
        bits.add(Bit(if (rnd.nextBoolean()) "{}" else "01", at, 3f, 0f, 0f, 3.4f, 3.4f))
        yield(0.25f)
        low.t = 1f
        wide.t = 0.9f
        leftEar.v -= 3f
        rightEar.v += 3f
        yield(0.4f)
        val t0 = t
        val f = rand(0.7f, 1.2f)
        while (t - t0 < f) {
            // Crouch wiggle for 0.7 to 1.2 s: wig reaches ±1.4 at 21 rad/s and shifts the far hind
            // leg and the torso in draw().
            wig = sin((t - t0) * 21f) * 1.4f
            tailKick.v += sin((t - t0) * 9f) * 0.4f
            yield(0f)
        }
        wig = 0f
        squash.t = 0.14f
        yield(0.1f)
        squash.t = 0f
        low.t = 0f
        hopVelocity = 118f
        hopHeight = 0.01f
        // horizontal speed that lands her just short of the target during the jump
        airV = (at - 10f * d - x) / 0.5619048f
        squash.v -= 1.3f
        tailKick.v += 7f
        yield(0.58190477f)
        // the target marker is caught
        bits.removeAll { it.ch == "{}" || it.ch == "01" }
        low.t = 0.7f
        wide.t = 0f
        glyph = "^"
        for (i in 0 until 5) {
            // Scatters five bits, one for each of the first five characters of the string, placed
            // 12 units ahead of the cat.
            bits.add(Bit("01{}();"[i].toString(), x + d * 12f, 4f, rand(-14f, 14f), rand(12f, 26f), 0.8f, 0.8f))
        }
        yield(0.5f)
        low.t = 0f
        glyph = null
        sitAmount.t = 1f
        tailKick.v += 5f
        yield(0.5f)
    }

    /** Turn to you and hop three times, tilting side to side. */
    private fun bounces(): Iterator<Float> = iterator {
        // Three hops, each a 0.1 s squash and then a launch at 84. With gravity 420 in tick(), a
        // hop lasts about 2 × 84 / 420 = 0.4 s, inside the 0.46 s wait, so each lands before the
        // next starts.
        yieldAll(turnToYou())
        sitAmount.t = 0f
        glyph = "^"
        for (i in 0 until 3) {
            squash.t = 0.12f
            yield(0.1f)
            squash.t = 0f
            hopVelocity = 84f
            hopHeight = 0.01f
            squash.v -= 1f
            tailKick.v += 5f
            tilt.t = if (i % 2 == 0) 8f else -8f
            yield(0.46f)
        }
        glyph = null
        tilt.t = 0f
        yield(0.3f)
    }

    /** Trot to a random spot across the width. */
    private fun trot(): Iterator<Float> = iterator {
        // Pace 34 to 46 times speed 2.2 gives 75 to 101 units per frame, and each step is capped
        // by the distance left.
        tailKick.v += 4f
        yieldAll(walkTo(rand(26f, max(26f, width - 26f)), rand(34f, 46f)))
    }

    // Picks an action by name; unknown names fall back to the brain.
    private fun named(n: String): Iterator<Float> = when (n) {
        "lookback" -> lookBack()
        "stretch" -> stretch()
        "leaves" -> leaves()
        "pounce" -> pounce()
        "all" -> iterator {
            // Demo run through twelve acts with 0.3 s gaps; none of them goes through brain(), so
            // lastAct stays unchanged.
            for (a in listOf("walk", "greet", "lookback", "stretch", "groom", "scratch",
                    "yawn", "spin", "pounce", "away", "bounces", "trot")) {
                yieldAll(named(a))
                yield(0.3f)
            }
        }
        "nap" -> nap()
        "sit" -> sitAWhile()
        "away" -> away()
        "spin" -> spin()
        "trot" -> trot()
        "walk" -> walkTo(rand(26f, max(26f, width - 26f)))
        "yawn" -> yawn()
        "bounces" -> bounces()
        "greet" -> greet()
        "groom" -> groom()
        "shake" -> shake()
        "scratch" -> scratch()
        else -> brain()
    }

    /**
     * Sits with a tail flick and glances two or three times; on about half of the runs it adds a
     * slow blink held for 0.32 s.
     */
    private fun sitAWhile(): Iterator<Float> = iterator {
        walk.t = 0f
        sitAmount.t = 1f
        tailKick.v += 3f
        yield(0.45f)
        yieldAll(lookAround(if (rnd.nextBoolean()) 2 else 3))
        // Sometimes a slow blink.
        if (rnd.nextFloat() < 0.5f) {
            blink = 0.55f
            yield(0.09f)
            blink = 1f
            yield(0.32f)
            blink = 0.55f
            yield(0.09f)
            blink = 0f
            yield(0.4f)
        }
    }

    /**
     * Turns 0.75 rad toward the current side and sits, then sinks into the loaf pose with eyes
     * shut for 7 to 13 s before wake(); asleep turns off the blink routine meanwhile.
     */
    private fun nap(): Iterator<Float> = iterator {
        yieldAll(turnToYou(facing * 0.75f))
        sitAmount.t = 1f
        walk.t = 0f
        yield(0.5f)
        asleep = true
        yieldAll(tween(0.9f) { k -> loaf.t = k })
        loaf.t = 1f
        // With sitAmount at 0 and loaf at 1, draw() takes the loaf shape alone and fades the legs
        // away.
        sitAmount.t = 0f
        speed = 0f
        blink = 1f
        val t0 = t
        val dur = rand(7f, 13f)
        var nz = t + 0.6f
        while (t - t0 < dur) {
            // Let a "z" drift up from the head now and then.
            if (t > nz) {
                nz = t + 1.7f
                // One z every 1.7 s, starting 0.6 s in, offset from the head along the head yaw.
                bits.add(Bit("z", x + sin(yawH.x) * 7f, 20f, sin(yawH.x) * 3f, 7f, 2.2f, 2.2f))
            }
            yield(0f)
        }
        yieldAll(wake())
    }

    /**
     * Clears sleep, flicks the ears and opens the eyes over 0.24 s, blinks once more, then stands
     * with squash.t at -0.09, which draw() scales to about 0.955 of the width and 1.045 of the
     * height, a short upward stretch.
     */
    private fun wake(): Iterator<Float> = iterator {
        asleep = false
        speed = 2.2f
        loaf.t = 0f
        sitAmount.t = 1f
        leftEar.v -= 6f
        rightEar.v += 6f
        yield(0.45f)
        yieldAll(tween(0.24f) { k -> blink = 1f - k })
        yield(0.15f)
        blink = 1f
        yield(0.1f)
        blink = 0f
        sitAmount.t = 0f
        squash.t = -0.09f
        yield(0.55f)
        squash.t = 0f
        yield(0.4f)
    }

    private fun thinks(): Iterator<Float> = sequence {
        // Built with sequence{} but consumed the same way as the iterator{} routines. It clears
        // sleep, loaf and glyph first, so a think can interrupt a nap, and inThink stays set until
        // the final hop is done.
        inThink = true; asleep = false; loaf.t = 0f; blink = 0f; glyph = null
        // too close to an edge: step back into view first
        if (x < 22f || x > width - 22f) { yieldAll(walkTo(x.coerceIn(36f, maxOf(36f, width - 36f)), 40f)) }
        yieldAll(turnToYou(facing * 0.5f))
        walk.t = 0f; sitAmount.t = 1f
        gazeX.t = 0f; gazeY.t = -1f; wide.t = .5f                          // eyes up
        leftEar.v -= 3f; rightEar.v += 3f                                   // one ear up, one down: thinking posture
        // bright ramps to 1 over 0.4 s, brightening the halo and the eye lines.
        yieldAll(tween(0.4f) { u -> bright = u })
        var nx = t; val t0 = t
        // While CatWorld is thinking (and for at least 0.8 s), drop a random
        // code symbol near the head every 0.42 s.
        while (CatWorld.thinking || t - t0 < 0.8f) {
            // rand(0, 6.99).toInt() runs from 0 to 6, so any of the seven characters can be
            // picked.
            if (t > nx) { nx = t + 0.42f
                bits.add(Bit(
                    "01{}();"[rand(0f, 6.99f).toInt()].toString(),
                    x + sin(yawH.x) * 5f + rand(-6f, 6f), 28f,
                    rand(-2f, 2f), 13f, 1.1f, 1.1f)) }
            yield(0f)
        }
        // Thinking is over: scroll speed and glow are restored, then the cat grins and hops at 76.
        speed = 2.2f; bright = 0f
        wide.t = 0f; gazeY.t = 0f
        glyph = "^"                                                  // the grin
        squash.t = .14f; yield(0.12f); squash.t = 0f
        hopVelocity = 76f; hopHeight = 0.01f                                      // hop
        squash.v -= 1.2f; tailKick.v += 7f                               // tail flick
        yield(0.75f); glyph = null
        inThink = false
    }.iterator()

    private fun startled(): Iterator<Float> = sequence {
        // Stands, goes wide-eyed with a "!" and hops at 92, then runs 30 to 60 units toward the
        // centre at pace 42, sits, flips facing and glances around once.
        sitAmount.t = 0f; walk.t = 0f; blink = 0f
        wide.t = 1f; glyph = "!"                                     // eyes go wide
        leftEar.v -= 8f; rightEar.v += 8f
        squash.t = .16f; yield(0.1f); squash.t = 0f; hopVelocity = 92f; hopHeight = .01f
        squash.v -= 1.4f; tailKick.v += 9f
        yield(.55f); glyph = null; wide.t = 0f
        yieldAll(walkTo(if (x < width/2) x + rand(30f,60f) else x - rand(30f,60f), 42f))
        sitAmount.t = 1f; facing = -facing; face(side(facing)); yield(.5f); yieldAll(lookAround(1))
    }.iterator()

    // Walk off the nearer edge, wait, then come back in from a random side.
    private fun leaves(): Iterator<Float> = sequence {
        val right = x > width/2
        // Walks 26 units past the nearer edge.
        yieldAll(walkTo(if (right) width + 26f else -26f))

        yield(rand(1.5f,4f))
        // Half the time the cat comes back on the same side, otherwise on the other.
        val enterRight = if (rnd.nextBoolean()) right else !right
        x = if (enterRight) width + 26f else -26f
        // Walks slowly, at pace 11, to 4 units inside the edge, then glances inward before moving
        // further in.
        yieldAll(walkTo(if (enterRight) width - 4f else 4f, 11f))

        gazeX.t = if (enterRight) -1f else 1f; yield(.9f)
        yieldAll(oneBlink()); yield(.5f)
        yieldAll(walkTo(if (enterRight) width - rand(36f,90f) else rand(36f,90f)))
    }.iterator()

    // Endless behaviour sequence: picks a weighted random act (never repeating the last one,
    // except walking), plays it, then pauses for a moment.
    private fun brain(): Iterator<Float> = iterator {
        // A short pause before the first pick.
        yield(0.6f)
        val acts = listOf("walk" to 9f, "sit" to 5f, "leaves" to 2.5f, "nap" to 2f, "trot" to 2.5f,
            "lookback" to 2.5f, "greet" to 2.5f, "away" to 1.2f, "stretch" to 1.6f, "groom" to 1.6f,
            "scratch" to 1.2f, "yawn" to 1.2f, "shake" to 0.8f, "spin" to 1f, "pounce" to 1.6f,
            "bounces" to 0.8f)
        while (true) {
            // Drops the previous pick, except walk, which may repeat.
            val can = acts.filter { it.first != lastAct || it.first == "walk" }
            // On the first pass the weights sum to 37; for example, r = 10 minus walk's 9 leaves
            // 1, and minus sit's 5 reaches -4, so "sit" is picked.
            var r = rnd.nextFloat() * can.sumOf { it.second.toDouble() }.toFloat()
            // The lambda subtracts as it scans, so list order matters; the walk fallback covers
            // rounding that leaves r just above 0 after the last entry.
            val pick = can.firstOrNull { r -= it.second; r <= 0f }?.first ?: "walk"
            lastAct = pick
            yieldAll(named(pick))
            yield(rand(0.4f, 1.6f))
        }
    }

    /**
     * Each call advances by one fixed STEP. Routines set targets first, then springs and physics
     * advance on them within the same tick.
     */
    fun tick() {
        val d = STEP
        t += d
        // A requested act is taken once and cleared, replacing whatever main was doing, a nap or a
        // think included.
        CatWorld.act?.let { CatWorld.act = null; main = Act(named(it)) }
        // inThink prevents a restart on every tick while the same think is running.
        if (CatWorld.thinking && !inThink) main = Act(thinks())

        // A finished routine is replaced at once by a fresh brain(), so main is never left empty.
        main.step(d); if (main.done) main = Act(brain())
        blinking.step(d)
        for (s in springs) s.step(d)

        // ground eases toward the floor; a big step makes the cat hop
        val gap = floor - ground
        // A floor change of more than 12 units while grounded triggers a hop at 80.
        if (abs(gap) > 12f && hopHeight == 0f) { hopVelocity = 80f; hopHeight = 0.01f }
        // Damped spring pulling ground toward floor: acceleration is 90 × gap minus 15 × velocity,
        // integrated one STEP at a time.
        groundV += (90f * gap - groundV * 15f) * d
        ground += groundV * d

        // jump physics
        if (hopHeight > 0f) {
            // While airborne, x drifts by airV and gravity of 420 pulls hopVelocity down; a launch
            // at v stays up about 2v / 420 seconds.
            x += airV * d
            hopVelocity -= 420f * d
            hopHeight += hopVelocity * d
            if (hopHeight <= 0f) { // landed: everything springy gets a nudge
                hopHeight = 0f; hopVelocity = 0f; airV = 0f
                squash.v += 1.6f; leftEar.v += 4f; rightEar.v -= 4f
            }
        }
        tailPh += (if (asleep) 0.35f else 1.1f) * d
        scroll += speed * d
        val bi = bits.iterator()
        // Removing through the iterator drops expired bits during the pass; each bit moves by its
        // own velocity and goes once life reaches 0.
        while (bi.hasNext()) { val b = bi.next(); b.life -= d; b.x += b.vx * d; b.y += b.vy * d; if (b.life <= 0f) bi.remove() }
    }

    /**
     * cx and gy0 give the canvas point under the cat on the ground line. Inside the transform
     * everything is in cat units scaled by density × SCALE, while the bits are placed in plain
     * density units.
     */
    fun draw(s: DrawScope, cx: Float, gy0: Float, density: Float) = with(s) {
        val u = density * SCALE
        val S = sitAmount.x.coerceIn(0f, 1f)
        val L = loaf.x.coerceIn(0f, 1f)
        // Breathing runs slower while asleep; it swells the torso and bobs the head.
        val breath = sin(t * if (asleep) 1.25f else 1.9f)
        val body = Color(0xFF8893FA)
        val far = Color(0xFF6A74E2)
        val top = Color(0xFFA9B2FF)
        val hi = Color(0xFFC9CEFF)
        val screen = Color(0xFF0F0F4A)
        val lines = Color(0xFFAEB6FF)
        val white = Color(0xFFF4F5FF)

        // glow behind the cat
        val mid = Offset(cx, gy0 - (hopHeight + 15f) * u)
        drawCircle(Brush.radialGradient(listOf(body.copy(alpha = bright * 0.2f + 0.34f), Color.Transparent),
            center = mid, radius = u * 32f),
            radius = u * 32f, center = mid)

        // fb is about ±1 side on and 0 front on or from behind; lat = 1 - |fb| spreads the legs
        // sideways as the body turns toward the viewer.
        val fh = sin(yawH.x); val fb = sin(yawBack.x); val ft = sin(yawT.x)
        val ab = abs(fb); val lat = 1f - ab
        // When the body faces away, as after away() turns it to π, the head is drawn before the
        // torso and the tail after it, so the back hides the face and the tail lies on top.
        val behindHead = cos(yawBack.x) < -0.2f
        // eyes fade out as the head turns away
        val eyesOn = ((cos(yawH.x) + 0.5f) / 0.5f).coerceIn(0f, 1f)

        withTransform({
            translate(cx, gy0 - hopHeight * u)
            // Widens as it flattens: squash = 0.4 gives 1.2 times the width and 0.8 times the height.
            scale((squash.x * 0.5f + 1f) * u, (1f - squash.x * 0.5f) * u, Offset.Zero)
        }) {
            // tail: a quadratic curve of dots, swinging with the tail yaw
            fun tail() {
                // Three control points for a quadratic curve, each blended from standing to
                // sitting by S and then toward the loaf pose by L.
                val tx0 = mix(mix(-9.5f, -7.5f, S), -9f, L)
                val ty0 = mix(mix(-12.5f, -3.4f, S), -4f, L)
                val tx1 = mix(mix(-19f, -18f, S), -14f, L)
                val ty1 = mix(mix(-16f, -2f, S), -1.6f, L)
                val tx2 = mix(mix(-16.5f, -19f, S), -3f, L)
                val ty2 = mix(mix(-27f, -9.5f, S), -1.6f, L)
                // tl grows as the tail turns front on and adds a sideways curl whose direction
                // flips with the sign of ft.
                val tl = 1f - abs(ft)
                for (i in 0 until 15) {
                    val q = i / 14f
                    val v = 1f - q
                    // The wave scales with q², so the base stays put and the tip moves most; the
                    // sway part fades out in the loaf pose.
                    val wave = q * q * (sin(tailPh * 2.1f - 3f * q) * 3.2f * (1f - L) + tailKick.x * 2.2f)
                    val xx = (v * v * tx0 + 2f * v * q * tx1 + q * q * tx2) * ft + wave +
                        tl * q * q * 9f * (S + 0.3f) * (if (ft >= 0f) -1f else 1f)
                    val yy = v * v * ty0 + 2f * v * q * ty1 + q * q * ty2
                    // Dots shrink from radius 2.1 at the base to 1.25 at the tip.
                    drawCircle(body, mix(2.1f, 1.25f, q), Offset(xx, yy))
                }
            }

            // ---------------- body geometry ----------------
            val w = walk.x.coerceIn(0f, 1f)
            // Leg strength fades with the loaf pose, and drawLeg skips legs below 0.05.
            val legs = 1f - L
            val B = bow.x
            val lo = low.x
            // Crouching lowers both hips, while bow moves the front and hind hips in opposite
            // directions.
            val hipF = mix(-8f, -9f, S) + lo * 3f + 2.5f * B
            val hipR = mix(-8f, -4.5f, S) + lo * 1f - 2f * B
            // The body offset mirrors with fb and shifts with wig; by bobs twice per walk cycle
            // and drops with the crouch.
            val bx = mix(mix(0f, -2f, S), 0f, L) * fb + wig * 0.4f
            val by = mix(mix(-11.6f - sin(phase * 2f) * w * 0.4f, -9.6f, S), -6.6f, L) + 3.2f * lo
            // head: anchored on the neck, swings with yaw
            val hb = sin(phase * 2f + 0.8f) * w * 0.7f - 0.25f * breath
            // The head's sideways reach mixes 60 % body yaw and 40 % head yaw, so a head-only turn
            // moves the head less than a full turn does.
            val hf = fb * 0.6f + 0.4f * fh
            val hx = mix(mix(10.8f, 6.6f, S), 10.2f, L) * hf + gazeX.x * 0.9f * fh + (2.2f * B + 1.5f * lo) * fb
            // dip adds straight to the head height; with Compose's y axis pointing down,
            // grooming's positive dip lowers the head and yawning's negative dip lifts it.
            val hy = mix(mix(-20f, -24.6f, S), -10.2f, L) + hb + gazeY.x * 0.6f + 4.5f * lo + B * 5f + dip.x

            // near-side legs
            val nearF = {
                drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(3.6f, 3f, S), hipF, 0f, body, 3.2f, -3.4f,
                    if (B > 0f) B * 5f else 0f)
            }
            // The near legs are lambdas so they can be drawn before or after the head, depending
            // on whether their paw is raised.
            val nearR = {
                drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(-9.6f, -8f, S), hipR, 0.5f * PI.toFloat(), body,
                    -5f, 6.2f, if (B < 0f) 5f * B else 0f)
            }

            // draw order depends on whether the cat faces away
            if (!behindHead) tail()
            // The far legs use the darker colour and phases π and 3π/2; with the near legs at 0
            // and π/2, the four legs are each a quarter cycle apart.
            drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(3.6f, 3f, S), hipF, PI.toFloat(), far, 3.2f, -3.4f,
                if (B > 0f) B * 5f else 0f)
            drawLeg(legs, w, this@EdgeCat, S, fb, lat, this, mix(-9.6f, -8f, S) + wig, hipR, 1.5f * PI.toFloat(), far,
                -5f, 6.2f, if (B < 0f) 5f * B else 0f)
            if (behindHead) drawHead(this, this@EdgeCat, hx, hy, body, top, eyesOn, fh, screen, hi, white, lines)
            drawTorso(this, S, L, ab, body, fb, bx, by, B, this@EdgeCat, breath, lat, top)
            // A paw at 0.2 or more is drawn after the head, so a raised paw shows in front of the
            // face while grooming or scratching.
            if (pawF.x < 0.2f) nearF()
            if (pawH.x < 0.2f) nearR()
            if (!behindHead) drawHead(this, this@EdgeCat, hx, hy, body, top, eyesOn, fh, screen, hi, white, lines)
            if (pawF.x >= 0.2f) nearF()
            if (pawH.x >= 0.2f) nearR()
            if (behindHead) tail()
        }

        // Bits are drawn outside the transform: their x is taken relative to the cat's x and
        // scaled by density, and their y is measured upward from gy0.
        if (bits.isNotEmpty()) {
            val c = drawContext.canvas.nativeCanvas
            paint.textSize = 7.5f * density
            for (b in bits) {
                paint.color = lightLavender
                // Alpha fades with the life left: a fresh bit gets 0.9 × 255, which truncates to
                // 229, and an expired one gets 0.
                paint.alpha = (255 * (b.life / b.full).coerceIn(0f, 1f) * 0.9f).toInt()
                c.drawText(b.ch, cx + (b.x - x) * density, gy0 - b.y * density, paint)
            }
        }
    }

    private fun drawLeg(legs: Float, w: Float, cat: EdgeCat, S: Float, fb: Float, lat: Float, scope: DrawScope, hipX: Float, hipY: Float, phase: Float, c: Color, sitFoot: Float, apart: Float, reach: Float = 0f, over: Offset? = null, ow: Float = 0f) {
        // Returns early in the loaf pose, where the legs fade to nothing.
        if (legs < 0.05f) return
        // The foot swings with sin of the walk phase and lifts only during the half cycle where
        // cos is positive, both scaled by walk strength w.
        val sw = sin(cat.phase + phase) * w * 3.4f
        val up = max(0f, cos(cat.phase + phase)) * w * 2.2f
        // For example, standing side on (S 0, fb 1, lat 0) with hipX 3.6, sw 2 and no reach puts
        // the foot at x 5.6; sitting pulls it toward sitFoot instead.
        val fx = (mix(hipX + sw, sitFoot, S) + reach) * fb + apart * lat
        var ex = fx
        var ey = -1.2f - up
        // Pull the foot towards an override point by weight ow
        if (over != null) {
            ex = mix(ex, over.x, ow)
            ey = mix(ey, over.y, ow)
        }
        // The hip end uses 0.8 of the sideways spread, so the legs splay slightly outward when
        // seen front on.
        scope.drawLine(c, Offset(hipX * fb + apart * lat * 0.8f, hipY), Offset(ex, ey), strokeWidth = legs * 2.9f, cap = StrokeCap.Round)
    }

    private fun drawTorso(scope: DrawScope, S: Float, L: Float, ab: Float, body: Color, fb: Float, bx: Float, by: Float, B: Float, cat: EdgeCat, br: Float, lat: Float, top: Color) {
        // The torso tips back by up to 32° when sitting, leans with the bow and the wiggle, and
        // mirrors with fb.
        scope.withTransform({
            translate(bx, by)
            rotate(degrees = (mix(0f, -32f, S) + B * 15f + cat.wig * 1.6f) * fb, pivot = Offset.Zero)
        }) {
            // The oval lengthens as the body turns side on (ab near 1) and as it loafs, and
            // breathing trades width for height.
            val rx = mix(8.8f, mix(11.8f, 13.2f, L), ab) - 0.12f * br
            val ry = mix(6.9f, 6.5f, L) + 0.2f * br + lat * S * 2.6f
            drawOval(body, Offset(-rx, -ry), Size(2 * rx, 2 * ry), 1f)
            drawOval(top, Offset(-rx * 0.62f, -ry * 0.82f), Size(rx * 1.2f, ry * 0.8f), 0.55f)
        }
        // A haunch oval appears only when mostly sitting and not loafing, fading in with S.
        if (S > 0.3f && L < 0.5f) {
            val hw = mix(15f, 12.5f, ab)
            scope.drawOval(body, Offset(-6.25f * fb - hw / 2f, -9.6f), Size(hw, 9.6f), S)
        }
    }

    private fun drawHead(scope: DrawScope, cat: EdgeCat, hx: Float, hy: Float, body: Color, top: Color, eyesOn: Float, fh: Float, screen: Color, hi: Color, white: Color, lines: Color) {
        // The whole head, ears included, rotates about its centre by tilt.x degrees.
        scope.withTransform({ rotate(degrees = cat.tilt.x, pivot = Offset(hx, hy)) }) {
            listOf(-1f to cat.leftEar.x, 1f to cat.rightEar.x).forEach { (side, e) ->
                withTransform({
                    translate(hx, hy)
                    // Each ear pivots near its base by 11° per unit of its own spring, so the left
                    // and right ears move independently.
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
                    // A stroke over the fill with round joins rounds off the triangle's corners.
                    drawPath(p, body, style = Stroke(width = 1.2f, join = StrokeJoin.Round))
                }
            }
            drawOval(body, Offset(hx - 8.5f, hy - 7.5f), Size(17f, 15f), 1f)
            drawOval(top, Offset(hx - 5.6f, hy - 7f), Size(11.2f, 5.4f), 0.45f)

            // Returning here also skips the mouth and the cheek highlight below. eyesOn is 1 with
            // the head side on (cos 0), 0.5 at cos -0.25 and 0 from cos -0.5 on.
            if (eyesOn < 0.05f) return@withTransform
            listOf(-1f, 1f).forEach { side ->
                val ex = hx + side * 3.5f + cat.gazeX.x * 0.7f * fh
                val ey = hy + 0.2f + cat.gazeY.x * 0.45f
                // Eye width shrinks with eyesOn as the head turns away, height closes with blink,
                // and both grow slightly with wide.
                val rx = (1f + cat.wide.x * 0.12f) * 2.65f * eyesOn
                val ry = ((1f + cat.wide.x * 0.14f) * 3f) * (1f - cat.blink)
                // Nearly closed eyes are drawn as a single line rather than a thin sliver.
                if (cat.blink >= 0.92f) {
                    drawLine(screen, Offset(ex - 2.5f, ey + 0.5f), Offset(ex + 2.5f, ey + 0.5f), strokeWidth = 1f, cap = StrokeCap.Round)
                } else {
                    // A minimum half-height of 0.6 keeps a half-closed eye visible.
                    val ryv = max(ry, 0.6f)
                    drawOval(screen, Offset(ex - rx, ey - ryv), Size(2 * rx, 2 * ryv), 1f)
                    val clip = Path().apply { addOval(Rect(ex - rx, ey - ryv, ex + rx, ey + ryv)) }
                    // The glyph and the text lines are clipped to the eye oval.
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
                                // The fractional part of n moves each line upward, and when row
                                // ticks over a new length appears.
                                val row = n.toInt()
                                val yy = ey + ryv - (n - row + (3 - i)) * 1.5f + 0.2f
                                // Lengths run from 1.6 to 4.08. The +40 keeps the sum positive for
                                // the left eye, where side is -1 and Kotlin's % could otherwise go
                                // negative; for example, row 2 in the right eye with i 0 gives 59
                                // % 5 = 4, a length of 4.08.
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
                // The mouth oval and its inner highlight scale with mouth.x and shift with the
                // head yaw.
                drawOval(screen, Offset(hx + fh - cat.mouth.x * 1.5f, hy + 3.4f), Size(3 * cat.mouth.x, 3.2f * cat.mouth.x))
                drawOval(hi, Offset(hx + fh - cat.mouth.x * 0.8f, hy + 4.9f), Size(1.6f * cat.mouth.x, 1.4f * cat.mouth.x))
            }
            // The cheek highlight sits on the side opposite the way the head faces.
            drawCircle(hi, 0.55f, Offset(hx - 5.4f * fh, hy - 4.2f), alpha = 0.8f)
        }
    }
}
