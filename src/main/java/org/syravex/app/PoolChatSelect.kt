package org.syravex.app

import androidx.compose.runtime.MutableState

/** Select the pool whose chat is open. */
private class PoolChatSelect(private val poolChat: MutableState<String?>) : (String?) -> Unit {
    /**
     * Null closes the pool chat; any other value opens that pool's chat.
     */
    override fun invoke(id: String?) { poolChat.value = id }
}
