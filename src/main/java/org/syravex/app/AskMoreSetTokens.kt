package org.syravex.app

import androidx.compose.runtime.MutableLongState

/** Sets the requested token amount to [n]. */
internal class AskMoreSetTokens(
    private val n: Long,
    private val tokens: MutableLongState,
) : () -> Unit {
    /**
     * Overwrites any earlier choice; n is fixed when this instance is built.
     */
    override fun invoke() {
        tokens.longValue = n
    }
}
