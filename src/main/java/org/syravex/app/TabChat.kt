package org.syravex.app

import androidx.compose.runtime.MutableState

/** Switches the lifted bottom tab to Chat. */
private class TabChat(private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        // Only the tab changes; the chat sub-page stays as it was.
        tab.value = Tab.Chat
    }
}
