/*
 * Stores each incoming knock in knockState, replacing any earlier one.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class AddDeviceSheetKnockWatcher(val knockState: MutableState<Knock?>) : (Knock) -> Unit {
    override fun invoke(knock: Knock) { knockState.value = knock } }
