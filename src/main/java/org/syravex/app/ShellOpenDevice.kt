package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellOpenDevice(private val opened: MutableState<String?>) : (HomeDevice) -> Unit {
    /**
     * Only the device key is stored, so later lookups go through the key.
     */
    override fun invoke(device: HomeDevice) {
        opened.value = device.key
    }
}
