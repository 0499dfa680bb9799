package org.syravex.app

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class EdgeCat {
    private var asleep = false
    var blink = 0f
    var bright = 0f
    private var glyph: String? = null
    private var hop = 0f
    private var hopV = 0f
    private var inThink = false
    var t = 0f
    /**
     * The fixed seed makes the random choices repeat identically on every run.
     */
    val rnd = Random(5)
    private var dir = -1f
    private val yawH  = Sp(-PI.toFloat() / 2f, 120f, 17f)
    val walk  = Sp(0f, 34f, 11f)
    private val sit = Sp(1f, 60f, 12f)
    private val loaf = Sp(0f, 26f, 8f)
    private val sq = Sp(0f, 210f, 10f)
    // gaze offsets
    val gx = Sp(0f, 900f, 52f)
    val gy    = Sp(0f, 900f, 52f)

    // Posture tells: wide eyes, ears, tail kick.
    private val wide  = Sp(0f, 240f, 16f)
    val earL  = Sp(0f, 210f, 9f)
    val earR = Sp(0f, 210f, 9f)
    private val tailKick = Sp(0f, 90f, 5f)

    var speed = 2.2f
    private val bits = ArrayList<Bit>()

    private fun thinks(): Iterator<Float> = sequence {
        // Clears sleep, loaf, blink and glyph so the thinking posture starts from a known state.
        inThink = true; asleep = false; loaf.t = 0f; blink = 0f; glyph = null
        // too close to an edge: step back into view first
        if (x < 22f || x > width - 22f) { yieldAll(walkTo(x.coerceIn(36f, maxOf(36f, width - 36f)), 40f)) }
        yieldAll(turnToYou(dir * 0.5f))
        walk.t = 0f; sit.t = 1f
        gx.t = 0f; gy.t = -1f; wide.t = .5f                          // eyes up
        earL.v -= 3f; earR.v += 3f                                   // one ear up, one down: thinking posture
        yieldAll(tw(0.4f) { u -> bright = u })
        var nx = t; val t0 = t
        // While CatWorld is thinking (and for at least 0.8 s), drop a random
        // code symbol near the head every 0.42 s.
        while (CatWorld.thinking || t - t0 < 0.8f) {
            if (t > nx) { nx = t + 0.42f
                bits.add(Bit(
                    "01{}(\u0029;"[R(0f, 6.99f).toInt()].toString(),
                    x + sin(yawH.x) * 5f + R(-6f, 6f), 28f,
                    R(-2f, 2f), 13f, 1.1f, 1.1f)) }
            // Hands control back each pass, so the loop advances one step at a time.
            yield(0f)
        }
        speed = 2.2f; bright = 0f
        wide.t = 0f; gy.t = 0f
        glyph = "^"                                                  // the grin
        sq.t = .14f; yield(0.12f); sq.t = 0f
        hopV = 76f; hop = 0.01f                                      // hop
        sq.v -= 1.2f; tailKick.v += 7f                               // tail flick
        yield(0.75f); glyph = null
        inThink = false
    }.iterator()

    private fun startled(): Iterator<Float> = sequence {
        sit.t = 0f; walk.t = 0f; blink = 0f
        wide.t = 1f; glyph = "!"                                     // eyes go wide
        earL.v -= 8f; earR.v += 8f
        sq.t = .16f; yield(0.1f); sq.t = 0f; hopV = 92f; hop = .01f
        sq.v -= 1.4f; tailKick.v += 9f
        yield(.55f); glyph = null; wide.t = 0f
        // Moves 30–60 toward the middle, away from the nearer edge.
        yieldAll(walkTo(if (x < width/2) x + R(30f,60f) else x - R(30f,60f), 42f))
        sit.t = 1f; dir = -dir; face(side(dir)); yield(.5f); yieldAll(lookAround(1))
    }.iterator()

    // Walk off the nearer edge, wait, then come back in from a random side.
    private fun leaves(): Iterator<Float> = sequence {
        val right = x > width/2
        yieldAll(walkTo(if (right) width + 26f else -26f))

        yield(R(1.5f,4f))
        // Even odds of reentering on the side it left from.
        val enterRight = if (rnd.nextBoolean()) right else !right
        x = if (enterRight) width + 26f else -26f
        yieldAll(walkTo(if (enterRight) width - 4f else 4f, 11f))

        gx.t = if (enterRight) -1f else 1f; yield(.9f)
        yieldAll(oneBlink()); yield(.5f)
        yieldAll(walkTo(if (enterRight) width - R(36f,90f) else R(36f,90f)))
    }.iterator()
}
