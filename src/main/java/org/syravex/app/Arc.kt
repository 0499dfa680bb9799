package org.syravex.app

/** One labelled, weighted arc; `dot` defaults to `self`. */
data class Arc(val label: String, val weight: Float, val self: Boolean, val on: Boolean, val dot: Boolean = self)
