package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellOpenDevice37(private val opened: MutableState<String?>) : (HomeDevice) -> Unit {
    /**
     * Only the device key is stored, so later lookups go through the key.
     */
    override fun invoke(it: HomeDevice) {
        opened.value = it.key
    }
}
