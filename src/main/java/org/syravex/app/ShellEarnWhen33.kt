/*
 * Callback that sets earnPage to "when" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellEarnWhen33(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        earnPage.value = "when"
    }
}
