package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open the Path page on the Earn tab. */
private class EarnPath(
    private val earnPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        // Sets page and tab together, so it works from any tab.
        earnPage.value = "path"; tab.value = Tab.Earn
    }
}
