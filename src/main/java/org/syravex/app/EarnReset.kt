package org.syravex.app

import androidx.compose.runtime.MutableState

/** Back to the top-level Earn page. */
private class EarnReset(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Clears only the sub-page; measurement and give pool stay set.
        earnPage.value = ""
    }
}
