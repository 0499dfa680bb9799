/*
 * Sends a request for more tokens on the IO dispatcher and reports the outcome through shared
 * Compose state. busy and said are cleared first, then set from the result; only a success closes
 * the sheet, after a 1.2-second pause.
 */
package org.syravex.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class AskMoreSend(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<Pair<Boolean, String>?>,
    private val onClose: () -> Unit,
    private val tokens: MutableLongState,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        said.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The reason is trimmed here, so surrounding whitespace never reaches the request.
                askForMore(tokens.longValue, reason.value.trim())
            }
            busy.value = false
            // A failure without a message falls back to the generic text.
            said.value = result.fold(
                onSuccess = { true to "Sent. An administrator sees it on a computer or a phone." },
                onFailure = { false to (it.message ?: "Not sent.") }
            )
            if (result.isSuccess) {
                delay(1_200)
                onClose()
            }
        }
    }
}
