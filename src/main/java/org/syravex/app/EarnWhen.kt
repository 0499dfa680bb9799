package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open the Earn "when" sub-page. */
private class EarnWhen(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Changes only the sub-page; the current tab is left unchanged.
        earnPage.value = "when"
    }
}
