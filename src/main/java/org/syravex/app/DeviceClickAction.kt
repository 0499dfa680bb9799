/*
 * A no-argument callback that hands its stored device to onDevice each time it runs.
 */
package org.syravex.app

internal class DeviceClickAction(
    private val onDevice: (HomeDevice) -> Unit,
    private val device: HomeDevice,
) : () -> Unit {
    override fun invoke() {
        onDevice(device)
    }
}
