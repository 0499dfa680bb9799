package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellTabSelected46(private val tab: MutableState<Tab>, private val chatPage: MutableState<String>) : (Tab) -> Unit {
    override fun invoke(it: Tab) {
        tab.value = it
        // Only the Chat tab resets its page to "chat"; other tabs keep their pages.
        if (it == Tab.Chat) chatPage.value = "chat"
    }
}
