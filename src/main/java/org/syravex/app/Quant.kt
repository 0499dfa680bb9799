package org.syravex.app

/** One serving format by name, with the number of `parts` it comes in and its total `bytes`. */
data class Quant(val name: String, val parts: Int, val bytes: Long)
