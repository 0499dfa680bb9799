/*
 * Suspending loader that returns whatever listDoors yields, unchanged.
 */
package org.syravex.app

internal suspend fun loadDoors(): List<Door> = listDoors()
