/*
 * Supplies a fresh Compose state holder whose initial value is "all".
 */
package org.syravex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object KindInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("all")
}
