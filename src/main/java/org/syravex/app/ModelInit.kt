/*
 * Supplies a fresh Compose state holder for an optional string, initially null.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ModelInit : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
