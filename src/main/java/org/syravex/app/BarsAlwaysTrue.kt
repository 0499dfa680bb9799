/*
 * Predicate that accepts every index by always returning true.
 */
package org.syravex.app

internal object BarsAlwaysTrue : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = true
}
