package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open a pool's cluster page (Explore map → cluster). */
private class ExplorePoolSelect(
    private val pool: MutableState<PoolCluster?>,
    private val explorePage: MutableState<String>,
) : (PoolCluster) -> Unit {
    override fun invoke(cluster: PoolCluster) {
        // Pool is set with the page, so the cluster page has a pool.
        pool.value = cluster; explorePage.value = "cluster"
    }
}
