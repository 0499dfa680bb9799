package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Give the chosen tokens from the reserve to [key]; the amount is read when the ask runs. */
internal class GiveTokensAction(
    private val key: String,
    private val tokens: MutableLongState,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<Pair<Boolean, String>?>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        runPersonSheet(context, busy, said, scope) { giveTokens(key, tokens.longValue) }
    }
}
