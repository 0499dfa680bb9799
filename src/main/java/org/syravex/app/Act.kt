package org.syravex.app

import kotlin.math.max

/** Walks a sequence of durations: each step spends time, and the next
 *  duration is taken once the current one has run out. */
internal class Act(private val durations: Iterator<Float>) {
    private var wait = 0f
    var done = false

    fun step(dt: Float) {
        wait -= dt
        while (wait <= 0f && !done) {
            // Each duration counts as at least one dt, so zero or negative values still take a
            // frame.
            if (durations.hasNext()) wait += max(durations.next(), dt) else done = true
        }
    }
}
