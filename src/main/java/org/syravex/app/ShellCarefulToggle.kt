/*
 * Sets the careful flag in the observed Compose state first, then persists it to Prefs.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellCarefulToggle(
    private val prefs: Prefs,
    private val careful: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        careful.value = on
        prefs.careful = on
    }
}
