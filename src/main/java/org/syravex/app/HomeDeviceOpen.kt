/*
 * Takes a HomeDevice and stores its key in opened, replacing any key that was already there.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open a device's detail page. */
private class HomeDeviceOpen(private val opened: MutableState<String?>) : (HomeDevice) -> Unit {
    override fun invoke(device: HomeDevice) {
        opened.value = device.key
    }
}
