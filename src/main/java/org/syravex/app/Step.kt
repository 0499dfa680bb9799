package org.syravex.app

/** One named step, with its result text and state. */
data class Step(val name: String, val result: String = "", val state: Int = 0)
