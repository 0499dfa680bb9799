/*
 * Sets the chat page to "chat" and then selects the Chat tab, both through observed state.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellChatTab(
    private val chatPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        chatPage.value = "chat"
        tab.value = Tab.Chat
    }
}
