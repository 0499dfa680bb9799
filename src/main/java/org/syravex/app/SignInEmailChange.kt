package org.syravex.app

class SignInEmailChange(
    private val emailState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailState.value = it
        // Any edit clears the old error, which no longer fits the new text.
        errorState.value = null
    }
}
