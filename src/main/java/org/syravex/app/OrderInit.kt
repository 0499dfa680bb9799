/*
 * Supplies a fresh Compose state holder whose initial value is "Fastest".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OrderInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Fastest")
}
