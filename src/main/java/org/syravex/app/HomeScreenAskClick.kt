/*
 * Submit handler for the question field: a non-blank question goes into Asking.pending with
 * Asking.now set, the field is cleared, then onAsk runs.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class HomeScreenAskClick(
    private val onAsk: () -> Unit,
    private val question: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val q = question.value
        if (q.isNotBlank()) {
            Asking.pending = q
            Asking.now = true
            question.value = ""
            onAsk()
        }
    }
}
