package org.syravex.app

// One conversation. `pool` is the pool cluster attached to it, if any.
data class Conversation(val id: String, val title: String, val updated: Long, val said: List<Said>, val pool: PoolCluster? = null)
