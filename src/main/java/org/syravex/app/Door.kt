package org.syravex.app

/** An organization's door seen on the local network: its node key (hex) and its name. */
data class Door(val key: String, val name: String)
