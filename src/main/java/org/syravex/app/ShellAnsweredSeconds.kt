/*
 * Records a chosen seconds value both in the observed Compose float state and in Prefs.
 */
package org.syravex.app

import androidx.compose.runtime.MutableFloatState

internal class ShellAnsweredSeconds(
    private val prefs: Prefs,
    private val answered: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(secs: Float) {
        answered.floatValue = secs
        prefs.answerSeconds = secs
    }
}
