package org.syravex.app

import androidx.compose.runtime.MutableState

/** Store the measurement and open Earn's Give page. */
private class MeasuredGive(
    private val measured: MutableState<Measured?>,
    private val earnPage: MutableState<String>,
) : (Measured) -> Unit {
    override fun invoke(measurement: Measured) {
        // Once stored, GivePoolOpen and EarnGiveOrReset go straight to give.
        measured.value = measurement; earnPage.value = "give"
    }
}
