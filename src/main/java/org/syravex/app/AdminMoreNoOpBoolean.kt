/*
 * Boolean callback that ignores its argument and does nothing.
 */
package org.syravex.app

internal object AdminMoreNoOpBoolean : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = Unit
}
