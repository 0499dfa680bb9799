/*
 * Callback that sets chatPage to "history" and then switches tab to Tab.Chat.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellChatHistory(private val chatPage: MutableState<String>, private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        chatPage.value = "history"
        tab.value = Tab.Chat
    }
}
