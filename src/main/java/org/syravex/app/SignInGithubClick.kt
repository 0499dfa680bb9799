/*
 * Starts the browser sign-in with GitHub through signInScreenBrowser, which also gets the error
 * state.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState

class SignInGithubClick(
    private val context: Context,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the "github" string picks the provider.
     */
    override fun invoke() = signInScreenBrowser(context, errorState, "github")
}
