/*
 * Callback that sets earnPage to "earnings" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellEarnEarnings(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        earnPage.value = "earnings"
    }
}
