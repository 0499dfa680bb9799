/*
 * Callback that copies the given id into chatOpen; passing null clears it.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellChatOpen39(private val chatOpen: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(id: String?) {
        chatOpen.value = id
    }
}
