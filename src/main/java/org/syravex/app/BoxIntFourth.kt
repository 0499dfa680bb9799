package org.syravex.app

/**
 * Identity mapping on Int: each invoke returns exactly the argument passed.
 */
private object BoxIntFourth : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
