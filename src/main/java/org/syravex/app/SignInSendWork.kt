package org.syravex.app

import androidx.compose.runtime.MutableState

// Asks for the code to be emailed.
class SignInSendWork(
    private val emailState: MutableState<String>,
) {
    /**
     * Reads emailState.value at call time, so the latest typed address is sent.
     */
    suspend operator fun invoke() = Account.sendCode(emailState.value)
}
