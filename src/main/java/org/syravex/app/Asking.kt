package org.syravex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared ask state: `pending` is observable by Compose, `now` is a plain flag. */
object Asking {
    /**
     * Plain field, so changing it never triggers recomposition.
     */
    var now = false
    var pending by mutableStateOf("")
}
