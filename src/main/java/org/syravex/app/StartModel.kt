package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startModel(it: StoredModel, error: MutableState<String?>, starting: MutableState<String?>) {
    // Runs on the IO pool; the returned string, or null, becomes the error.
    error.value = withContext(Dispatchers.IO) { runModel(it.name) }
    // Cleared only after runModel returns.
    starting.value = null
}
