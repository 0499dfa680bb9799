/*
 * Callback that sets mePage to "account" each time it is invoked.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeAccount(private val mePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mePage.value = "account"
    }
}
