package org.syravex.app

import androidx.compose.runtime.MutableState

/** Send a chat message: queue it for the assistant, and switch to the Chat page. */
private class ChatSend(private val chatPage: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        // Replaces any earlier pending text; empty text is still queued.
        Asking.pending = text; Asking.now = true; chatPage.value = "chat"
    }
}
