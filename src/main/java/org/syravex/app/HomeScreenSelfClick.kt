/*
 * Opens the home's own device through onDevice, and does nothing while home or its self is null.
 */
package org.syravex.app

internal class HomeScreenSelfClick(
    private val home: Home?,
    private val onDevice: (HomeDevice) -> Unit
) : () -> Unit {
    override fun invoke() {
        val self = home?.self
        if (self != null) onDevice(self)
    }
}
