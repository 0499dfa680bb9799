package org.syravex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each invoke creates a new Compose String state that starts out empty.
 */
private object ExplorePageState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
