/*
 * Callback that sets explorePage to an empty string and leaves the pool and tab state untouched.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

/** Leave the Explore sub-page. */
private class ExploreReset(private val explorePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        explorePage.value = ""
    }
}
