package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open the credits page (Me tab). */
private class MeCreditsOpen(
    private val mePage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        // Same two writes as MeCredits: credits page, then the Me tab.
        mePage.value = "credits"; tab.value = Tab.Me
    }
}
