/*
 * Maps a list position to its device and passes it to onDevice; an index outside the list is
 * ignored.
 */
package org.syravex.app

internal class HomeScreenDeviceIndex(
    private val devices: List<HomeDevice>,
    private val onDevice: (HomeDevice) -> Unit
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val device = devices.getOrNull(index)
        if (device != null) onDevice(device)
    }
}
