package org.syravex.app

import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

class EdgeCat {

    private var asleep = false
    private var blink = 0f
    private var t = 0f
    /**
     * A fixed seed makes the random choices repeat identically each run.
     */
    private val rnd = Random(5)
    private var width = 360f
    private var dir = -1f

    private val yawH = Sp(-1.5707964f, 120f, 17f)
    private val walk = Sp(0f, 34f, 11f)
    private val sit = Sp(1f, 60f, 12f)
    private val loaf = Sp(0f, 26f, 8f)
    private val sq = Sp(0f, 210f, 10f)
    private val earL = Sp(0f, 210f, 9f)
    private val earR = Sp(0f, 210f, 9f)
    private val tailKick = Sp(0f, 90f, 5f)

    private var speed = 2.2f

    private val bits = ArrayList<Bit>()

    // Picks an action by name; unknown names fall back to the brain.
    private fun named(n: String): Iterator<Float> = when (n) {
        "lookback" -> lookBack()
        "stretch" -> stretch()
        "leaves" -> leaves()
        "pounce" -> pounce()
        "all" -> iterator {
            // The list omits "all", so this never recurses into itself; each action is followed by
            // a 0.3 pause.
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
        "walk" -> walkTo(R(26f, max(26f, width - 26f)))
        "yawn" -> yawn()
        "bounces" -> bounces()
        "greet" -> greet()
        "groom" -> groom()
        "shake" -> shake()
        "scratch" -> scratch()
        else -> brain()
    }

    private fun sitAWhile(): Iterator<Float> = iterator {
        walk.t = 0f
        sit.t = 1f
        tailKick.v += 3f
        yield(0.45f)
        yieldAll(lookAround(if (rnd.nextBoolean()) 2 else 3))
        // Sometimes a slow blink.
        if (rnd.nextFloat() < 0.5f) {
            // Half-closed, shut, half-closed, open; these yields total 0.9.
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

    private fun nap(): Iterator<Float> = iterator {
        yieldAll(turnToYou(dir * 0.75f))
        sit.t = 1f
        walk.t = 0f
        yield(0.5f)
        asleep = true
        yieldAll(tw(0.9f) { k -> loaf.t = k })
        loaf.t = 1f
        sit.t = 0f
        speed = 0f
        blink = 1f
        val t0 = t
        val dur = R(7f, 13f)
        var nz = t + 0.6f
        // t is only read here, so it must advance between resumptions or this loop never ends.
        while (t - t0 < dur) {
            // Let a "z" drift up from the head now and then.
            if (t > nz) {
                // First z after 0.6, then every 1.7; a 7 to 13 nap gives roughly 4 to 8.
                nz = t + 1.7f
                bits.add(Bit("z", x + sin(yawH.x) * 7f, 20f, sin(yawH.x) * 3f, 7f, 2.2f, 2.2f))
            }
            yield(0f)
        }
        yieldAll(wake())
    }

    private fun wake(): Iterator<Float> = iterator {
        asleep = false
        // Restores the starting speed that nap set to 0.
        speed = 2.2f
        loaf.t = 0f
        sit.t = 1f
        earL.v -= 6f
        earR.v += 6f
        yield(0.45f)
        yieldAll(tw(0.24f) { k -> blink = 1f - k })
        yield(0.15f)
        blink = 1f
        yield(0.1f)
        blink = 0f
        sit.t = 0f
        sq.t = -0.09f
        yield(0.55f)
        sq.t = 0f
        yield(0.4f)
    }
}
