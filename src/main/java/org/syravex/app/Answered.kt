/*
 * Immutable record of token count, two millisecond timings, paths and agreed.
 */
package org.syravex.app

data class Answered(val tokens: Int, val ttftMs: Float, val tpotMs: Float, val paths: Int, val agreed: Int)
