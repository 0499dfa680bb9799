/*
 * Draws the token-giving section: the reserve count, up to four amount chips and a give button.
 * Chips write their amount into the shared tokens state, and the button reads that state to start
 * GiveTokensAction.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** How many tokens to give (up to a small ladder), and the give button. */
internal class PersonSheetTokens(
    private val home: Home,
    private val ask: TokenAsk?,
    private val tokens: MutableLongState,
    private val key: String,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<Pair<Boolean, String>?>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(head: ColumnScope) {
        Eyebrow("Give tokens from the reserve · ${count(home.reserve)}", size = 10f)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pending ask's amount comes first, then the fixed steps; distinct drops a repeat
            // and take(4) keeps four. An ask of 500 gives 500, 100, 1,000, 5,000; an ask of 250
            // gives 250, 100, 500, 1,000.
            for (n in listOfNotNull(ask?.tokens).plus(listOf(100L, 500L, 1_000L, 5_000L)).distinct().take(4)) {
                Chip(count(n), tokens.longValue == n, AskMoreSetTokens(n, tokens))
            }
        }
        // Disabled while a request runs or when the chosen amount is more than the reserve.
        Primary(
            "Give ${count(tokens.longValue)} tokens",
            GiveTokensAction(key, tokens, context, busy, said, scope),
            enabled = !busy.value && tokens.longValue <= home.reserve,
            busy = busy.value,
        )
    }
}
