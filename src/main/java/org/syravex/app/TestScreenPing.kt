package org.syravex.app

// Speed check's latency reading.
fun testScreenPing(): Long? = ping()
