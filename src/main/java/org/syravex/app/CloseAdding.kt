package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that sets the wrapped adding flag to false when invoked.
 */
private class CloseAdding(
    private val adding: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        adding.value = false
    }
}
