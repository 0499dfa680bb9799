package org.syravex.app

import kotlin.math.sign
import kotlin.math.sin

// Sequence routines that drive the cat's stretching, grooming, scratching and shaking.
// Each yielded value is the pause before the next step.
class EdgeCat {
    var blink = 0f
    private var lids = false
    var t = 0f

    private var dir = -1f
    private val yawB = Sp(Math.PI.toFloat() / -2f, 44f, 11f)
    private val bow     = Sp(0f, 30f, 9f)
    val pawF      = Sp(0f, 60f, 12f)
    val pawH      = Sp(0f, 60f, 12f)
    private val tilt    = Sp(0f, 90f, 10f)
    private val dip     = Sp(0f, 90f, 13f)
    val walk    = Sp(0f, 34f, 11f)
    private val sit    = Sp(1f, 60f, 12f)
    private val sq  = Sp(0f, 210f, 10f)
    val earL    = Sp(0f, 210f, 9f)
    val earR    = Sp(0f, 210f, 9f)
    private val tailKick    = Sp(0f, 90f, 5f)
    private fun stretch(): Iterator<Float> = iterator {
        yieldAll(faceSide(dir))
        walk.t = 0f
        // Stand up first if the cat is sitting
        if (sit.t > .5f) { sit.t = 0f
            yield(.3f) }
        bow.t = 1f; earL.v += -3f; earR.v += 3f; tailKick.v += 3f; lids = true
        yield(.5f)
        blink = .7f
        yield(.9f)
        bow.t = -.8f; yield(.95f)
        blink = 0f; lids = false; bow.t = 0f; sq.v -= .5f
        yield(.45f)
    }

    private fun groom(): Iterator<Float> = iterator {
        yieldAll(turnToYou())
        sit.t = 1f; yield(.45f)
        lids = true; blink = .5f
        // Adding 1e-3 before sign keeps the tilt from being zero when sin(yawB.x) is exactly zero,
        // so the head always leans to one side, opposite the sign of sin(yawB.x).
        pawF.t = 1f; dip.t = 1.6f; tilt.t = sign(sin(yawB.x) + 1e-3f) * -6f
        yield(.45f)
        val t0 = t
        // Yielding zero re-runs the body every step until t has advanced 2.2 past t0, so this
        // depends on t being advanced between resumes.
        while (t - t0 < 2.2f) {
            dip.t = 1.4f + sin((t - t0) * 9f) * 1f
            // Every third 0.4 slot is half-closed: 0.8–1.2 and 2.0–2.2.
            blink = if (((t - t0) * 2.5f).toInt() % 3 == 2) .6f else 1f
            yield(0f)
        }
        pawF.t = 0f; dip.t = 0f; tilt.t = 0f; blink = 0f; lids = false
        yield(.3f)
        yieldAll(oneBlink()); earL.v += 5f
        yield(.3f)
    }

    private fun scratch(): Iterator<Float> = iterator {
        yieldAll(turnToYou())
        sit.t = 1f; yield(.45f); lids = true
        tilt.t = sign(sin(yawB.x) + 1e-3f) * -15f; pawH.t = 1f; yield(.28f)
        blink = 1f
        val t0 = t
        while (t - t0 < 1.5f) { earL.v += sin(t * 40f) * .9f; yield(0f) }
        pawH.t = 0f; tilt.t = 0f; blink = 0f; lids = false; yield(.25f)
        yieldAll(shake())
    }

    /**
     * Eight alternating swings of 0.075 take 0.6; the tail only kicks on the last four.
     */
    private fun shake(): Iterator<Float> = iterator { for (i in 0..7) {
        val d = if (i % 2 == 0) 1f else -1f
        tilt.t = 15f * d; earL.v += d * 7f; earR.v += d * 7f; if (i > 3) tailKick.v += 3f * d
        yield(.075f)
    }; tilt.t = 0f; yield(.4f) }
}
