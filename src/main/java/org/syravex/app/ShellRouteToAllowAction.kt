/*
 * Sets the route state to "allow" each time it is invoked, whatever it held.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteToAllowAction(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "allow"
    }
}
