/*
 * Suspending callback that is invoked with a CoroutineScope and sets earnPage to "test"; its body
 * never suspends.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ShellEarnTestSuspend(private val earnPage: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        earnPage.value = "test"
    }
}
