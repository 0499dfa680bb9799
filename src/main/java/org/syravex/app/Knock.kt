package org.syravex.app

/** A device asking to join: its node key, the name and platform it claims, and its signs. */
data class Knock(val key: String, val name: String, val platform: String, val signs: List<Pair<String, String>>)
