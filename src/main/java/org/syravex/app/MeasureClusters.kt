/*
 * Suspending wrapper that passes the given cluster list to Pool.measure.
 */
package org.syravex.app

suspend fun measureClusters(list: List<PoolCluster>) {
    Pool.measure(list)
}
