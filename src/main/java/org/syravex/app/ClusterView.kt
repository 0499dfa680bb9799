package org.syravex.app

// A cluster as shown in the UI.
data class ClusterView(
    val name: String, val members: List<Member>, val layersHere: Int,
    val joined: Boolean = false, val plan: Plan? = null, val tokensToday: Long = 0L
)
