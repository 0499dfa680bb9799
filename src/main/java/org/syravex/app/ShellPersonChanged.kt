/*
 * Sets the selected person state to the given key, replacing any previous one.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellPersonChanged(
    private val person: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        person.value = key
    }
}
