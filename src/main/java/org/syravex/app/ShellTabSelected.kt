package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellTabSelected(private val tab: MutableState<Tab>, private val chatPage: MutableState<String>) : (Tab) -> Unit {
    override fun invoke(selected: Tab) {
        tab.value = selected
        // Only the Chat tab resets its page to "chat"; other tabs keep their pages.
        if (selected == Tab.Chat) chatPage.value = "chat"
    }
}
