package org.syravex.app

// Speed check's compute reading.
fun testScreenRate(): Float = hashRate()
