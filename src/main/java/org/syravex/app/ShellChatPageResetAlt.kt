/*
 * Resets the chat page state to "chat" whenever invoked, taking no arguments.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellChatPageResetAlt(
    private val chatPage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chatPage.value = "chat"
    }
}
