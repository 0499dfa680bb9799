/*
 * Identity function on Int that returns the given page number unchanged.
 */
package org.syravex.app

internal object ShellIdentityInt : (Int) -> Int {
    override fun invoke(page: Int): Int = page
}
