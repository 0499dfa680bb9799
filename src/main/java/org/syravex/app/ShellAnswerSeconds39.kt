/*
 * Callback that takes a seconds value, writes it into the answered float state and copies it to
 * prefs.answerSeconds.
 */
package org.syravex.app

import androidx.compose.runtime.MutableFloatState

private class ShellAnswerSeconds39(private val prefs: Prefs, private val answered: MutableFloatState) : (Float) -> Unit {
    override fun invoke(secs: Float) {
        answered.floatValue = secs
        prefs.answerSeconds = secs
    }
}
