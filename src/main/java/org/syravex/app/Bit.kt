package org.syravex.app

/** A particle: a character with a position, a velocity and a remaining life. */
internal class Bit(
    val ch: String,
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    var life: Float,
    val full: Float,
)
