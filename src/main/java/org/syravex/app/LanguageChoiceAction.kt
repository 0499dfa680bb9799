/*
 * Selects a language in two steps: it first writes the code into the shared chosen state, then
 * passes that code to Languages.choose.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LanguageChoiceAction(
    private val language: Language,
    private val context: Context,
    private val chosen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chosen.value = language.code
        Languages.choose(context, language.code)
    }
}
