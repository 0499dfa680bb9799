package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that sets the wrapped opened state back to null when invoked.
 */
private class ClearOpenedB(
    private val opened: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = null
    }
}
