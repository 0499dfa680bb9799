/*
 * Accepts a pending join knock: invoke answers its key with true on the IO dispatcher and, if that
 * Result failed, puts the exception's message, possibly null, into errorState.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddDeviceSheetJoinLauncher(val scope: CoroutineScope, val knock: Knock, val errorState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = withContext(Dispatchers.IO) { answerJoin(knock.key, true) }
            result.exceptionOrNull()?.let { errorState.value = it.message }
        }
    }
}
