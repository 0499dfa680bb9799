/*
 * Callback with no arguments that sets the chat page state to "chat".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellChatPageReset(
    private val chatPage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chatPage.value = "chat"
    }
}
