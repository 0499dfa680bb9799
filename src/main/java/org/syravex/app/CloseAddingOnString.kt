package org.syravex.app

import androidx.compose.runtime.MutableState

/**
 * One-argument callback that ignores its string and sets adding to false.
 */
private class CloseAddingOnString(
    private val adding: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        adding.value = false
    }
}
