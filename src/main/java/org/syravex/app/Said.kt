package org.syravex.app

/** A chat turn: who spoke, what was said, and the figures attached to it. */
data class Said(
    val role: String,
    val text: String,
    val seconds: Float = 0f,
    val paths: Int = 0,
    val agreed: Int = 0,
    val credits: Double = 0.0,
    val proof: String? = null,
    val charged: Double? = null,
    val system: Run? = null,
    val model: String = "",
    val priority: Boolean = false,
    val mechanism: Run? = null,
) {
    /** The model that ran one part of a pool answer, as its receipt names it. */
    data class Run(val model: String)
}
