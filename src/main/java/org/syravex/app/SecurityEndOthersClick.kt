/*
 * Builds the click handler for ending the other sessions: each click passes the screen's scope,
 * note and asked state to securityScreenAct with a new SecurityEndOthersAction.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Signs out every device but the one asking.
class SecurityEndOthersClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val noteState: MutableState<String?>,
    private val askedState: MutableIntState,
) : () -> Unit {
    /**
     * The action passes null rather than a session id to Account.endSessions.
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecurityEndOthersAction(context), "Every other device is signed out.",
    )
}
