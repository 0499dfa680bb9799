package org.syravex.app

/** Snapshot of charging, network, temperature, battery and memory state. */
data class DeviceState(
    val charging: Boolean,
    val wifi: Boolean,
    val temperatureC: Float?,
    val batteryPercent: Int,
    val memoryBytes: Long,
)
