/*
 * Closes the open chat by nulling its id and returns the chat page to "chat".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellCloseChat(
    private val chatOpen: MutableState<String?>,
    private val chatPage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chatOpen.value = null
        chatPage.value = "chat"
    }
}
