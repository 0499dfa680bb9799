/*
 * Callback that stores the given key in person; its parameter is non-null.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellPersonInput7(private val person: MutableState<String?>) : (String) -> Unit {
    override fun invoke(key: String) {
        person.value = key
    }
}
