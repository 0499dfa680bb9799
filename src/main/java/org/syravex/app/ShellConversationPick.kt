/*
 * Opens a conversation by id, either inside its pool on the Explore tab or as the directly opened
 * chat.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellConversationPick(
    private val pool: MutableState<PoolCluster?>,
    private val poolChat: MutableState<String?>,
    private val explorePage: MutableState<String>,
    private val tab: MutableState<Tab>,
    private val chatOpen: MutableState<String?>,
    private val chatPage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val chat = Chats.all.firstOrNull { it.id == id }
        val global = chat?.pool
        // An id missing from Chats.all, or a chat whose pool is null, takes the else branch and
        // opens as a direct chat.
        if (global != null) {
            pool.value = global
            poolChat.value = id
            explorePage.value = "chat"
            tab.value = Tab.Explore
        } else {
            chatOpen.value = id
            chatPage.value = "chat"
        }
    }
}
