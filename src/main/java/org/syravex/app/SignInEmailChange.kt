/*
 * Keeps the typed email in state and drops any error shown for the old text.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

class SignInEmailChange(
    private val emailState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(email: String) {
        emailState.value = email
        // Each keystroke clears a stale message.
        errorState.value = null
    }
}
