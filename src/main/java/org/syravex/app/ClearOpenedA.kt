package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that clears the wrapped opened state by setting it to null.
 */
private class ClearOpenedA(
    private val opened: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = null
    }
}
