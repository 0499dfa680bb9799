/*
 * Callback that sets mePage to "account" and then switches tab to Tab.Me.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeAccountTab(private val mePage: MutableState<String>, private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        mePage.value = "account"
        tab.value = Tab.Me
    }
}
