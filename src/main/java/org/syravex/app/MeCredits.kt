package org.syravex.app

import androidx.compose.runtime.MutableState

/** Opens the credits page on the Me tab. */
private class MeCredits(private val mePage: MutableState<String>, private val tab: MutableState<Tab>) : () -> Unit {
    override fun invoke() {
        // Same effect as MeCreditsOpen: credits page, then switch to Me.
        mePage.value = "credits"; tab.value = Tab.Me
    }
}
