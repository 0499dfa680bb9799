package org.syravex.app

/**
 * Identity function on Int; invoke returns its input value with no change.
 */
private object BoxIntSecond : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
