package org.syravex.app

/** A damped spring: x position, k stiffness, c damping, v velocity, t target. */
internal class Spring(var x: Float = 0f, val k: Float = 120f, val c: Float = 14f) {
    var v = 0f
    var t = x
    /**
     * Velocity updates first, so position moves with the new velocity.
     */
    fun step(d: Float) {
        v += (k * (t - x) - c * v) * d
        x += v * d
    }
}
