/*
 * Builds the click handler for the delete request: each call hands the screen's coroutine scope,
 * note and asked state to securityScreenAct, together with a new SecurityDeleteAction.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Asks to delete the account and its data.
class SecurityDeleteClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val noteState: MutableState<String?>,
    private val askedState: MutableIntState,
) : () -> Unit {
    /**
     * The long text goes along as the note for this action, and the context is used only inside
     * the action's invoke.
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecurityDeleteAction(context),
        "Asked: the account and its data are deleted within a month. Write to support to stop it.",
    )
}
