package org.syravex.app

// Speed check's bandwidth reading.
fun testScreenDown(): Float? = download()
