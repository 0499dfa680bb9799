/*
 * Callback that resets earnPage to an empty string, dropping any Earn sub-page name.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

/** Clear the Earn sub-page. */
private class EarnBlank(private val earnPage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        earnPage.value = ""
    }
}
