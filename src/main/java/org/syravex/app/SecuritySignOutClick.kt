package org.syravex.app

import android.content.Context

// Signs a single device out.
class SecuritySignOutClick(
    private val session: Account.Session,
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val noteState: androidx.compose.runtime.MutableState<String?>,
    private val askedState: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    /**
     * Same route as the end-others and delete clicks; only the action and its note text differ.
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecuritySignOutAction(context, session), "${session.device} is signed out.",
    )
}
