/*
 * Stores a name with its list of string pairs as the joined value, then switches the route state
 * to "joined".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellJoinedAction(
    private val joined: MutableState<Pair<String, List<Pair<String, String>>>?>,
    private val route: MutableState<String>,
) : (String, List<Pair<String, String>>) -> Unit {
    override fun invoke(
        name: String,
        signs: List<Pair<String, String>>,
    ) {
        joined.value = name to signs
        route.value = "joined"
    }
}
