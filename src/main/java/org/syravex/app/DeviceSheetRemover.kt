package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceSheetRemover(val device: HomeDevice, val onRemoved: () -> Unit, val errorState: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { removeDevice(device.key) }
        // onRemoved runs only on success; on failure the exception message, possibly null, goes to
        // errorState.
        if (result.isSuccess) onRemoved()
        result.exceptionOrNull()?.let { errorState.value = it.message }
    }
}

/** Removes the device through [DeviceSheetRemover] in this scope. */
internal suspend fun CoroutineScope.removeDeviceAndReport(device: HomeDevice, onRemoved: () -> Unit, error: MutableState<String?>) =
    DeviceSheetRemover(device, onRemoved, error).invoke(this)
