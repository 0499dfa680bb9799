/*
 * Stores each edit of the reason text into shared state, truncated to 200 characters.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

/** Reason text, capped at 200 characters. */
internal class AskMoreReasonInput(private val reason: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        reason.value = text.take(200)
    }
}
