package org.syravex.app

import android.content.Context

// The coroutine body that signs out, then tells the screen.
class SecuritySignOutBlock(
    private val onSignedOut: () -> Unit,
    private val context: Context,
) {
    suspend operator fun invoke() {
        SecuritySignOutWork(context)()
        // Runs only after sign-out returns; if sign-out throws, the screen is never told.
        onSignedOut()
    }
}
