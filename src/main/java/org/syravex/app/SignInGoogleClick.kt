package org.syravex.app

import android.content.Context

// Opens the browser sign-in with Google.
class SignInGoogleClick(
    private val context: Context,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * Only the provider string differs from SignInGithubClick.
     */
    override fun invoke() = signInScreenBrowser(context, errorState, "google")
}
