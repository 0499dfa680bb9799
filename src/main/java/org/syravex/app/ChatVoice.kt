/*
 * No-argument callback that sets chatPage to "voice" without touching the tab.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ChatVoice(private val chatPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        chatPage.value = "voice"
    }
}
