/*
 * Callback that sets mePage to "when" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeWhen(private val mePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mePage.value = "when"
    }
}
