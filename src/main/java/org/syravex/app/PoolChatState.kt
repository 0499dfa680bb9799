package org.syravex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each invoke makes a fresh Compose state of nullable String whose starting value is null.
 */
private object PoolChatState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
