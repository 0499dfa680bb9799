package org.syravex.app

import androidx.compose.runtime.MutableState

/** Open the cluster sub-page of Explore (no tab switch). */
private class ExploreCluster(private val explorePage: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Changes only the sub-page; the selected pool stays as it was.
        explorePage.value = "cluster"
    }
}
