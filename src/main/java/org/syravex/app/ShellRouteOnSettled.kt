/*
 * Reads prefs.settled at each call and routes to "main" when true, otherwise "allow".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteOnSettled(
    private val prefs: Prefs,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = if (prefs.settled) "main" else "allow"
    }
}
