package org.syravex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared cat-scene state: the current act, a thinking flag and a value per key. */
object CatWorld {
    /**
     * Not Compose state, so changing act alone recomposes nothing, unlike thinking and floors.
     */
    var act: String? = null
    var thinking by mutableStateOf(false)
    /** A float per key, observable by Compose. */
    val floors = mutableStateMapOf<Any, Float>()
}
