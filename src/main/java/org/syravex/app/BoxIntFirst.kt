package org.syravex.app

/**
 * Identity function on Int whose invoke returns the given value untouched.
 */
private object BoxIntFirst : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
