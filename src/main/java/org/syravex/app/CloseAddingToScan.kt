package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that sets adding to false, stores "main" in back, then switches route to "scan", acting
 * on state objects handed in by the caller.
 */
private class CloseAddingToScan(
    private val adding: MutableState<Boolean>,
    private val back: MutableState<String>,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        adding.value = false
        back.value = "main"
        route.value = "scan"
    }
}
