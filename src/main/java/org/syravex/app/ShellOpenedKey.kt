/*
 * Records the key of the given HomeDevice as the opened state value.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class ShellOpenedKey(
    private val opened: MutableState<String?>,
) : (HomeDevice) -> Unit {
    override fun invoke(device: HomeDevice) {
        opened.value = device.key
    }
}
