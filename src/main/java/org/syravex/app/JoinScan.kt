package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that stores "join" in back and then sets route to "scan", in that order.
 */
private class JoinScan(
    private val back: MutableState<String>,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        back.value = "join"
        route.value = "scan"
    }
}
