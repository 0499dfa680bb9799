package org.syravex.app

import androidx.compose.runtime.MutableState

/** The Ask for more button: opens the request sheet. */
private class BalanceAskClick(
    private val asking: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only sets the flag, so further clicks while it is already open change nothing.
     */
    override fun invoke() {
        asking.value = true
    }
}
