package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that switches the wrapped route state to "language" when invoked.
 */
private class GoToLanguage(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "language"
    }
}
