package org.syravex.app

/** Live figures of a node. */
data class HomeLive(val cpu: Float, val offered: Long, val today: Long, val layers: Long)
