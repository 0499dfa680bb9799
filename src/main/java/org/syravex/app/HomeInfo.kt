package org.syravex.app

/** What a node *is* — its name, platform, OS and memory. */
data class HomeInfo(val key: String, val name: String, val platform: String, val os: String, val memory: Long)
