package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
