/*
 * Function object that forwards each joined device name to onJoined.
 */
package org.syravex.app

internal class AddDeviceSheetJoinedWatcher(val onJoined: (String) -> Unit) : (String) -> Unit {
    override fun invoke(name: String) { onJoined(name) } }
