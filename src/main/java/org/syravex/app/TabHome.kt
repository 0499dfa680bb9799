package org.syravex.app

import androidx.compose.runtime.MutableState

/** Switches the lifted bottom tab to Home. */
private class TabHome(private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        // Only the tab changes; no sub-page is reset here.
        tab.value = Tab.Home
    }
}
