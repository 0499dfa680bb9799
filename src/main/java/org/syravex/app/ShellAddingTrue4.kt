/*
 * Callback that sets the shared adding flag to true on each invocation.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellAddingTrue4(private val adding: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        adding.value = true
    }
}
