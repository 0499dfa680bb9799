/*
 * Sets the route state to "name" each time it is invoked, whatever it held.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteToNameAction(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "name"
    }
}
