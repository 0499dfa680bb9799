package org.syravex.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

// Animations are iterators: each yielded value is how long to hold the change made before it.
class EdgeCat {
    internal var blink = 0f
    private var lids = false                    // happy squint

    internal val rnd = Random(5)
    private var dir = -1f                       // facing: -1 left, +1 right
    private val yawH = Sp(-PI.toFloat()/2, 120f, 17f)   // head yaw
    private val yawB = Sp(-PI.toFloat()/2, 44f, 11f)    // body yaw
    private val yawT = Sp(-PI.toFloat()/2, 18f, 7f)     // tail facing
    private val tilt = Sp(0f, 90f, 10f)         // greeting head lean
    internal val walk = Sp(0f, 34f, 11f)        // walk cycle
    private val sit = Sp(1f, 60f, 12f)          // 1 sitting, 0 on four legs
    private val wide = Sp(0f, 240f, 16f)
    internal val earL = Sp(0f, 210f, 9f)        // left ear flick
    private val tailKick = Sp(0f, 90f, 5f)      // little tail flick

    private fun turnToYou(a: Float = R(-0.55f, 0.55f)): Iterator<Float> = iterator {
        // Comparing sines measures the left/right difference in facing; a bigger gap while seated
        // means standing up before turning.
        if (sit.t > 0.5f && abs(sin(yawB.x) - sin(a)) > 0.30f) {
            sit.t = 0f   // sitting while facing elsewhere: stand up first
            yield(0.26f)
        }
        face(a)
        // Steps are only taken if the body still has more than 0.5 rad left to turn.
        if (abs(yawB.t - yawB.x) > 0.50f) yieldAll(steps(0.60f))
    }

    private fun lookBack(): Iterator<Float> = iterator {
        walk.t = 0f
        yield(0.15f)
        yaw(yawH, side(-dir) * 0.86f)
        earL.v += 4f
        tailKick.v += 4f
        yield(1.1f)
        yieldAll(oneBlink())
        yield(0.5f)
        yaw(yawH, side(dir))
        yield(0.5f)
    }

    private fun greet(): Iterator<Float> = iterator {
        yieldAll(turnToYou(R(-0.15f, 0.15f)))
        sit.t = 1f
        yield(0.5f)
        val s = if (rnd.nextBoolean()) 1f else -1f
        tilt.t = 13f * s
        wide.t = 0.5f
        earL.v += 4f
        yield(0.9f)
        // Counter-lean to the other side, about half as far.
        tilt.t = -s * 7f
        wide.t = 0f
        yield(0.7f)
        tilt.t = 0f
        lids = true
        // Half-closed, then shut, then half, then open, with the squint held throughout.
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

    private fun away(): Iterator<Float> = iterator {
        walk.t = 0f
        yaw(yawB, PI.toFloat())
        yaw(yawT, PI.toFloat())
        yaw(yawH, 3.0787609f)
        yieldAll(steps(0.75f))
        sit.t = 1f
        tailKick.v += 6f
        yield(1.1f)
        // The 0.001 keeps the sign nonzero when sin is exactly 0, so the head always turns to one
        // side rather than staying centred.
        yaw(yawH, sign(sin(yawB.x) + 0.001f) * 1.2f)
        yield(1f)
        yieldAll(oneBlink())
        yield(0.6f)
        sit.t = 0f
        yield(0.28f)
        dir = if (x > width / 2) -1f else 1f
        face(side(dir))
        yieldAll(steps(0.7f))
    }

}
