/*
 * Declines a pending join knock: invoke answers the knock's key with false on the IO dispatcher,
 * then clears knockState so the knock stops showing.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddDeviceSheetDeclineLauncher(val scope: CoroutineScope, val knock: Knock, val knockState: MutableState<Knock?>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            withContext(Dispatchers.IO) { answerJoin(knock.key, false) }
            knockState.value = null
        }
    }
}
