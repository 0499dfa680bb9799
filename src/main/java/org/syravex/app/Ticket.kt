package org.syravex.app

// One content ticket: its payload, its rendered SVG image and when it expires.
data class Ticket(
    val payload: String,
    val svg: String,
    val expiresMs: Long,
)
