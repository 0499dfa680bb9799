/*
 * Suspending wrapper that returns whatever Pool.clusters yields, unchanged.
 */
package org.syravex.app

suspend fun loadClusters() = Pool.clusters()
