package org.syravex.app

class EdgeCat {

    private var lids = false
    private var glyph: String? = null
    internal var phi = 0f
    internal var t = 0f
    private var dir = -1f

    private val yawH = Sp(-1.5707964f, 120f, 17f)
    private val yawBack = Sp(-1.5707964f, 44f, 11f)
    private val yawT = Sp(-1.5707964f, 18f, 7f)
    private val tilt = Sp(0f, 90f, 10f)
    private val dip = Sp(0f, 90f, 13f)
    private val mouth = Sp(0f, 60f, 12f)
    internal val walk = Sp(0f, 34f, 11f)

    private val sitAmount = Sp(1f, 60f, 12f)

    internal val gx = Sp(0f, 900f, 52f)     // eye dart target
    private val wide = Sp(0f, 240f, 16f)       // 0..1  wide-eyed startle
    internal val earL = Sp(0f, 210f, 9f)    // left ear
    internal val earR = Sp(0f, 210f, 9f)    // right ear


    private fun yawn() = iterator {
        yieldAll(turnToYou())
        sitAmount.t = 1f
        yield(0.4f)

        lids = true                                     // eyes squeeze shut
        dip.t = -1.2f
        // The 0.001 offset keeps sign() from returning 0 at a yaw of exactly 0, so the tilt never
        // vanishes.
        tilt.t = -7f * kotlin.math.sign(kotlin.math.sin(yawBack.x) + 0.001f)
        earL.v -= 3f; earR.v += 3f
        mouth.t = 1f
        yieldAll(tw(0.40f) { u ->
            mouth.t = u
        })
        yield(0.80f)                                   // hold the full yawn

        mouth.t = 0f
        dip.t = 0f; tilt.t = 0f
        yield(0.25f)
        yieldAll(tw(0.25f) { u -> })
        lids = false
        yield(0.30f)
    }

    // Startle, then a slow turn-around, a few head tilts and a blink.
    private fun spin() = iterator {
        yieldAll(faceSide(dir)); walk.t = 0f               // face the way it was going
        yaw(yawH, side(-dir) * 0.9f)
        wide.t = 0.9f                              // wide-eyed!
        glyph = "!"; earL.v -= 5f
        yield(0.50f)
        glyph = null

        // Slow turn-around for a random duration.
        val s = -dir
        val t0 = t
        val turnDur = R(1.6f, 2.3f)
        walk.t = 0.8f
        while (t - t0 < turnDur) {
            // Each pass adds 9 × 0.008333334 ≈ 0.075 rad of body yaw. The loop ends only once t
            // advances past t0 + turnDur, so t must advance between resumes.
            yawBack.t = yawBack.t + s * 9f * 0.008333334f
            // The head leads the body by 0.7 rad and the tail trails it by 0.3 rad in the turn
            // direction.
            yawH.t = yawBack.t + 0.7f * s
            yawT.t = yawBack.t - s * 0.3f
            // The current yaw is nudged at 0.8 of the target step, so it lags the target.
            yawBack.x = yawBack.x + 9f * s * 0.008333334f * 0.8f
            phi += 0.15707965f
            yield(0f)
        }
        walk.t = 0f
        wide.t = 0f
        // The new heading comes from where the turn actually ended, not from flipping the old one.
        dir = if (kotlin.math.sin(yawBack.x) >= 0f) 1f else -1f
        face(side(dir))
        yield(0.35f)
        sitAmount.t = 1f
        yield(0.30f)

        // Head tilts and eye darts for a few beats.
        for (i in 0 until 5) {
            tilt.t = kotlin.math.sin(i * 1.7f) * 15f
            gx.t = kotlin.math.sin(i * 1.3f)
            yield(0.24f)
        }
        tilt.t = 0f; gx.t = 0f

        yieldAll(oneBlink())
        yield(0.30f)
    }
}
