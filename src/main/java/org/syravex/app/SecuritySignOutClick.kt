/*
 * Builds the sign-out handler for one session: each click gives securityScreenAct the screen's
 * scope, note and asked state, plus a SecuritySignOutAction for the session held here.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Signs a single device out.
class SecuritySignOutClick(
    private val session: Account.Session,
    private val context: Context,
    private val scope: CoroutineScope,
    private val noteState: MutableState<String?>,
    private val askedState: MutableIntState,
) : () -> Unit {
    /**
     * The note names the session's device, so a device called Tablet gives "Tablet is signed out."
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecuritySignOutAction(context, session), "${session.device} is signed out.",
    )
}
