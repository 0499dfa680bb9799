package org.syravex.app

// One member's ask for tokens, with its reason and when it was made.
data class TokenAsk(val member: String, val tokens: Long, val reason: String, val atMs: Long)
