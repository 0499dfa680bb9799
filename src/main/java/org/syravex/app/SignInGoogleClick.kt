/*
 * Follows the same path as the GitHub handler, and only the provider string differs; it goes with
 * the error state to signInScreenBrowser.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState

// Opens the browser sign-in with Google.
class SignInGoogleClick(
    private val context: Context,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = signInScreenBrowser(context, errorState, "google")
}
