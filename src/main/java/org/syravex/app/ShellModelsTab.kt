/*
 * Selects the Chat tab with its page set to "models", assigning the page before the tab.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellModelsTab(
    private val chatPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        chatPage.value = "models"
        tab.value = Tab.Chat
    }
}
