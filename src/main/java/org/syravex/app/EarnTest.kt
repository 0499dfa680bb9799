package org.syravex.app

import androidx.compose.runtime.MutableState

/** Push Earn into the Test sub-page. */
private class EarnTest(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Changes only the sub-page; any stored measurement stays set.
        earnPage.value = "test"
    }
}
