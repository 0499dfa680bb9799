package org.syravex.app

/** One of the account's devices in the home. */
data class HomeDevice(
    val key: String,
    val name: String,
    val platform: String,
    val os: String,
    val memory: Long,
    val offered: Long,
    val cpuLoad: Float,
    val on: Boolean,
    /** This device runs the app right now. */
    val self: Boolean,
    /** Tokens the device earned today. */
    val tokensToday: Long,
    /** Tokens delivered to the layers the device holds. */
    val layerTokens: Long = 0,
    /** Requests answered. */
    val requests: Long = 0,
    /** Since when it is allowed to count. */
    val counted: Long = 0,
)
