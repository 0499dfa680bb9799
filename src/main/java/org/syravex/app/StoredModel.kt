package org.syravex.app

/** A model file on this phone: its name, its size in bytes, and whether it is complete. */
data class StoredModel(val name: String, val bytes: Long, val complete: Boolean)
