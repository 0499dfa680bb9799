/*
 * Callback that copies whatever page string it receives straight into mePage.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

private class ShellMeInput45(private val mePage: MutableState<String>) : (String) -> Unit {
    override fun invoke(page: String) {
        mePage.value = page
    }
}
