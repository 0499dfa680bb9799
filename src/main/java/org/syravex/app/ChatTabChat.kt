package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open the Chat conversation on the Chat tab. */
private class ChatTabChat(
    private val chatPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        // Resets the sub-page too, so the tab opens on the conversation.
        chatPage.value = "chat"
        tab.value = Tab.Chat
    }
}
