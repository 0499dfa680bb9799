package org.syravex.app

// Asks the server to email a code.
class SignInSendClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val emailState: androidx.compose.runtime.MutableState<String>,
    private val onSent: (String) -> Unit,
) : () -> Unit {
    /**
     * The state is passed, not its value, so later edits to the address are still seen.
     */
    override fun invoke() =
        signInScreenSend(scope, busyState, errorState, emailState, onSent)
}
