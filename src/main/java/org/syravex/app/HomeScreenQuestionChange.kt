/*
 * Change handler that writes each edit of the question field straight into its state.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal class HomeScreenQuestionChange(
    private val question: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        question.value = text
    }
}
