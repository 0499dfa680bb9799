package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Two-argument callback that stores the name together with its list of string pairs as a single
 * Pair in joined, then sets route to "joined".
 */
private class JoinedHandler(
    private val joined: MutableState<Pair<String, List<Pair<String, String>>>>,
    private val route: MutableState<String>,
) : (String, List<Pair<String, String>>) -> Unit {
    override fun invoke(name: String, signs: List<Pair<String, String>>) {
        joined.value = name to signs
        route.value = "joined"
    }
}
