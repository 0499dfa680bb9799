/*
 * Sets the route state to "brain" each time it is invoked, whatever it held.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteToBrainAction(
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = "brain"
    }
}
