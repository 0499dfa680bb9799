package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that resets the wrapped mePage state to an empty string.
 */
private class ClearMePage(
    private val mePage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        mePage.value = ""
    }
}
