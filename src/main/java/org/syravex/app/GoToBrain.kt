package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * String callback that ignores its argument and always sets route to "brain".
 */
private class GoToBrain(
    private val route: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        route.value = "brain"
    }
}
