/*
 * Identity function on Int: invoke hands back its argument unchanged.
 */
package org.syravex.app

private object BoxIntFifth : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
