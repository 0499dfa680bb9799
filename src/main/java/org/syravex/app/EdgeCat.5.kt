package org.syravex.app

import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * A cat whose routines are iterators of per-frame yields. Each routine moves the
 * body through springs ([Sp]) and throws off little [Bit]s as it goes.
 */
class EdgeCat {

    private var airV = 0f
    private var glyph: String? = null
    private var hop = 0f
    private var hopV = 0f
    internal var t = 0f
    internal var wig = 0f
    /**
     * The fixed seed repeats the same choices every run.
     */
    internal val rnd = Random(5)

    // ===== body language springs =====
    private val low = Sp(0f, 70f, 13f)
    private val tilt = Sp(0f, 90f, 10f)
    internal val walk = Sp(0f, 34f, 11f)
    private val sit = Sp(1f, 60f, 12f)
    private val sq = Sp(0f, 210f, 10f)
    private val wide = Sp(0f, 240f, 16f)
    internal val earL = Sp(0f, 210f, 9f)
    internal val earR = Sp(0f, 210f, 9f)
    private val tailKick = Sp(0f, 90f, 5f)
    private val bits = ArrayList<Bit>()

    /** Face a spot beside her, crouch and wiggle, then leap onto it and scatter bits on landing. */
    private fun pounce(): Iterator<Float> = iterator {
        // d points toward the wider half, so the spot lands inward from the nearer edge.
        val d = if (x < width / 2) 1f else -1f
        val at = x + R(44f, 70f) * d
        yieldAll(faceSide(d))
        walk.t = 0f
        bits.add(Bit(if (rnd.nextBoolean()) "{}" else "01", at, 3f, 0f, 0f, 3.4f, 3.4f))
        yield(0.25f)
        low.t = 1f
        wide.t = 0.9f
        earL.v -= 3f
        earR.v += 3f
        yield(0.4f)
        val t0 = t
        val f = R(0.7f, 1.2f)
        // Runs on elapsed t, not a frame count. If t never advances between yields, this loop
        // never ends.
        while (t - t0 < f) {
            wig = sin((t - t0) * 21f) * 1.4f
            tailKick.v += sin((t - t0) * 9f) * 0.4f
            yield(0f)
        }
        wig = 0f
        sq.t = 0.14f
        yield(0.1f)
        sq.t = 0f
        low.t = 0f
        hopV = 118f
        hop = 0.01f
        // horizontal speed that lands her just short of the target during the jump
        airV = (at - 10f * d - x) / 0.5619048f
        sq.v -= 1.3f
        tailKick.v += 7f
        // This waits 0.02 longer than the divisor used for airV above.
        yield(0.58190477f)
        // the target marker is caught
        bits.removeAll { it.text == "{}" || it.text == "01" }
        low.t = 0.7f
        wide.t = 0f
        glyph = "^"
        for (i in 0 until 5) {
            bits.add(Bit("01{}();"[i].toString(), x + d * 12f, 4f, R(-14f, 14f), R(12f, 26f), 0.8f, 0.8f))
        }
        yield(0.5f)
        low.t = 0f
        glyph = null
        sit.t = 1f
        tailKick.v += 5f
        yield(0.5f)
    }

    /** Turn to you and hop three times, tilting side to side. */
    private fun bounces(): Iterator<Float> = iterator {
        yieldAll(turnToYou())
        sit.t = 0f
        glyph = "^"
        for (i in 0 until 3) {
            sq.t = 0.12f
            yield(0.1f)
            sq.t = 0f
            hopV = 84f
            hop = 0.01f
            sq.v -= 1f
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
        tailKick.v += 4f
        // The max keeps the upper bound at or above 26 when width is under 52.
        yieldAll(walkTo(R(26f, max(26f, width - 26f)), R(34f, 46f)))
    }
}
