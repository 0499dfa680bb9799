package org.syravex.app

import android.content.Context

// Asks to delete the account and its data.
class SecurityDeleteClick(
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val noteState: androidx.compose.runtime.MutableState<String?>,
    private val askedState: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    /**
     * The note reports a request, not a deletion: it allows up to a month and a stop through
     * support.
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecurityDeleteAction(context),
        "Asked: the account and its data are deleted within a month. Write to support to stop it.",
    )
}
