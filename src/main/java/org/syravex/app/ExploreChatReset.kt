package org.syravex.app

import androidx.compose.runtime.MutableState

/** Close the open pool chat and show the Explore chat page. */
private class ExploreChatReset(
    private val poolChat: MutableState<String?>,
    private val explorePage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clears the pool first, so the chat page opens with none selected.
        poolChat.value = null; explorePage.value = "chat"
    }
}
