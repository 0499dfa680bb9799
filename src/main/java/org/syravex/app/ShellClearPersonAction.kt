/*
 * Clears the selected person by setting its observed state to null.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellClearPersonAction(
    private val person: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        person.value = null
    }
}
