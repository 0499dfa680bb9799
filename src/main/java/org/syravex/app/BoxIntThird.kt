package org.syravex.app

/**
 * Identity function on Int that returns whatever value it is given.
 */
private object BoxIntThird : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
