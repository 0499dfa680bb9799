package org.syravex.app

import androidx.compose.runtime.MutableState

/** Give to a pool: open Earn at give if already measured, else at test. */
private class GivePoolOpen(
    private val c: PoolCluster,
    private val givePool: MutableState<PoolCluster?>,
    private val measured: MutableState<Measured?>,
    private val earnPage: MutableState<String>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        // Stored first so both test and give see this pool.
        givePool.value = c
        // No measurement yet, so test runs first.
        earnPage.value = if (measured.value != null) "give" else "test"
        tab.value = Tab.Earn
    }
}
