package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * Each knock replaces the previous one in state, so only the latest knock is kept.
 */
internal class AddDeviceSheetKnockWatcher(val knockDelegate: MutableState<Knock?>) : (Knock) -> Unit {
    override fun invoke(it: Knock) { knockDelegate.value = it } }
