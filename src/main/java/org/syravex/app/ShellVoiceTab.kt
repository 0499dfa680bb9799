/*
 * Selects the Chat tab with its page set to "voice", assigning the page before the tab.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellVoiceTab(
    private val chatPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        chatPage.value = "voice"
        tab.value = Tab.Chat
    }
}
