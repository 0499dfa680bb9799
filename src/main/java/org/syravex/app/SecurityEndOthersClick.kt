package org.syravex.app

import android.content.Context

// Signs out every device but the one asking.
class SecurityEndOthersClick(
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val noteState: androidx.compose.runtime.MutableState<String?>,
    private val askedState: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    /**
     * No session is needed here, so this click takes only the context to build its action.
     */
    override fun invoke() = securityScreenAct(
        scope, noteState, askedState,
        SecurityEndOthersAction(context), "Every other device is signed out.",
    )
}
