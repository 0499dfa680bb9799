package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that records "welcome" in back before moving route to "scan", like JoinScan.
 */
private class WelcomeScan(
    private val back: MutableState<String>,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        back.value = "welcome"
        route.value = "scan"
    }
}
