/*
 * Callback that sets mePage to the empty string each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeEmpty(private val mePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mePage.value = ""
    }
}
