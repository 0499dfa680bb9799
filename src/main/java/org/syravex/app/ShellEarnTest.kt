/*
 * Callback that sets earnPage to "test" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellEarnTest(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        earnPage.value = "test"
    }
}
