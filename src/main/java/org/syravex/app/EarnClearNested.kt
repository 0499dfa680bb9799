package org.syravex.app

import androidx.compose.runtime.MutableState

/** Close the current Earn sub-page. */
private class EarnClearNested(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Same effect as EarnReset; the stored measurement is kept.
        earnPage.value = ""
    }
}
