/*
 * Callback that sets mePage to "chat" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeChat(private val mePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mePage.value = "chat"
    }
}
