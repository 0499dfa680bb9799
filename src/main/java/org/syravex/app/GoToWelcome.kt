package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that switches the wrapped route state to "welcome" when invoked.
 */
private class GoToWelcome(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "welcome"
    }
}
