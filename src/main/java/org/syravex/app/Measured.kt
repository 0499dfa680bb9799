package org.syravex.app

/**
 * Ping, download rate and temperature may be null; the other fields always hold a value.
 */
data class Measured(
    /** Ping, in milliseconds, or null. */
    val pingMs: Long?,
    val downMbps: Float?,
    val cores: Int,
    val hashMBs: Float,
    /** In bytes. */
    val spareBytes: Long,
    /** Temperature in °C, or null. */
    val tempC: Float?,
)
