package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that writes the string fixed at construction, first, into route on every call.
 */
private class SetRouteFirst(
    private val first: String,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        route.value = first
    }
}
