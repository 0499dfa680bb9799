package org.syravex.app

import androidx.compose.runtime.MutableState

/** Go to give if measured, else back to the top-level Earn page. */
private class EarnGiveOrReset(
    private val measured: MutableState<Measured?>,
    private val earnPage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With a measurement, back goes to give; otherwise to the top page.
        earnPage.value = if (measured.value != null) "give" else ""
    }
}
