/*
 * Runs an update check and reports the outcome as "found", "current", "none" or "offline". On
 * success, found is overwritten with the result, which is null when the app is current.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.FileNotFoundException

internal class UpdateCheckAction(
    private val context: Context,
    private val found: MutableState<Updates.Available?>,
) {
    internal suspend fun check(): String {
        return runCatching { Updates.check(context) }.fold(
            onSuccess = { live ->
                found.value = live
                if (live != null) {
                    "found"
                } else {
                    "current"
                }
            },
            onFailure = { failure ->
                if (failure is FileNotFoundException) "none" else "offline"
            },
        )
    }
}
