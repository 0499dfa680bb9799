package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Start one ask in [scope]: busy until it answers, the last answer cleared. */
internal fun runPersonSheet(
    context: Context,
    busy: MutableState<Boolean>,
    said: MutableState<Pair<Boolean, String>?>,
    scope: CoroutineScope,
    change: () -> Asked,
) {
    busy.value = true
    said.value = null
    scope.launch { runPersonSheetBlock(change, busy, said) }
}

/** Run one ask off the main thread and show what it said. */
internal suspend fun runPersonSheetBlock(change: () -> Asked, busy: MutableState<Boolean>, said: MutableState<Pair<Boolean, String>?>) {
    // If the change throws, busy is never cleared and nothing is said.
    val result = withContext(Dispatchers.IO) { change() }
    busy.value = false
    said.value = when (result) {
        Asked.Made -> true to "Done."
        // Waiting counts as success although nothing is applied yet.
        Asked.Waiting -> true to "Sent. Approve it in Syravex Key on an administrator's computer."
        is Asked.Refused -> false to result.why
    }
}
