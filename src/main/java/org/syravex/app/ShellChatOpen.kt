/*
 * Stores the given chat id, or null, as the open chat.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellChatOpen(
    private val chatOpen: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(id: String?) {
        chatOpen.value = id
    }
}
