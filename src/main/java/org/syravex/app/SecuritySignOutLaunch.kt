/*
 * Starts the sign-out in the given scope and returns at once, while SecuritySignOutBlock signs out
 * on IO and then calls onSignedOut.
 */
package org.syravex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Signs the device out in a coroutine.
class SecuritySignOutLaunch(
    private val scope: CoroutineScope,
    private val onSignedOut: () -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // onSignedOut runs after Account.signOut returns, and that result is not checked.
        scope.launch { SecuritySignOutBlock(onSignedOut, context)() }
    }
}
