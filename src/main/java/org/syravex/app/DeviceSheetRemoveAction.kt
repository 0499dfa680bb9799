/*
 * A two-step remove handler: a call while sure is false only sets it true to ask for confirmation,
 * and any later call starts the removal.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeviceSheetRemoveAction(
    private val scope: CoroutineScope,
    private val sure: MutableState<Boolean>,
    private val device: HomeDevice,
    private val onRemoved: () -> Unit,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!sure.value) {
            sure.value = true
        } else {
            // Each confirmed call launches a new coroutine in scope that runs
            // removeDeviceAndReport with onRemoved and the error state.
            scope.launch {
                removeDeviceAndReport(device, onRemoved, error)
            }
        }
    }
}
