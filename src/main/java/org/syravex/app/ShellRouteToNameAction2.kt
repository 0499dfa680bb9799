/*
 * Sets the route state to "name" on every call, taking no arguments.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteToNameAction2(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "name"
    }
}
