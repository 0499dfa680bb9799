/*
 * Wraps signInScreenSend as a no-argument click handler, giving it the scope, the busy, error and
 * email state, and onSent, which takes a String.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Asks the server to email a code.
class SignInSendClick(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val emailState: MutableState<String>,
    private val onSent: (String) -> Unit,
) : () -> Unit {
    /**
     * The email is passed as state, not as text, so signInScreenSend reads the value when it runs.
     */
    override fun invoke() =
        signInScreenSend(scope, busyState, errorState, emailState, onSent)
}
