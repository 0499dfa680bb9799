package org.syravex.app

import androidx.compose.runtime.MutableState

/** Return to the top-level Earn page. */
private class EarnCleared(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Clears only the sub-page; the tab and measurement stay as set.
        earnPage.value = ""
    }
}
