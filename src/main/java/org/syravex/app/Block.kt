package org.syravex.app

/** A piece of text of some kind, with an optional mark. */
internal data class Block(val kind: Char, val text: String, val mark: String = "")
