/*
 * No-argument callback that sets the shared chatPage state to "models", leaving the tab unchanged.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ChatModels(private val chatPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        chatPage.value = "models"
    }
}
