package org.syravex.app

import androidx.compose.runtime.MutableState

/** Go to the account page on the Me tab. */
private class MeAccount(private val mePage: MutableState<String>, private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        // Sets both page and tab, so it works from any tab.
        mePage.value = "account"; tab.value = Tab.Me
    }
}
