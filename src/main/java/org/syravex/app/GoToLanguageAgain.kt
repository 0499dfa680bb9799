package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback with the same effect as GoToLanguage: route becomes "language" on invoke.
 */
private class GoToLanguageAgain(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "language"
    }
}
