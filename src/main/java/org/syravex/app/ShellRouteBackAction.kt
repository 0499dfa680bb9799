/*
 * Goes back by copying whatever the back state holds at call time into the route.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellRouteBackAction(
    private val back: MutableState<String>,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = back.value
    }
}
