/*
 * Loads home data, then cluster data, into the given states; the cluster fetch starts only after
 * home is assigned.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

internal suspend fun shellLoadEffect(
    homeState: MutableState<Home?>,
    clusterState: MutableState<ClusterView?>,
) {
    homeState.value = fetchHome()
    clusterState.value = fetchCluster()
}
