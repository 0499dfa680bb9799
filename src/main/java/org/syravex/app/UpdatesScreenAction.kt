/*
 * Click handler for an available update: installs an already downloaded APK, otherwise sets the
 * state to loading and starts the download in the given coroutine scope.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdatesScreenAction(private val thisPage: ColumnScope, private val apkState: MutableState<File?>, private val context: Context, private val scope: CoroutineScope, private val stateState: MutableState<String>, private val available: Updates.Available) : () -> Unit {
    override operator fun invoke() {
        val apk = apkState.value
        // A non-null file was stored by a previous download, so a later click installs instead of
        // downloading again.
        if (apk != null) {
            Updates.install(context, apk)
            return
        }
        stateState.value = "loading"
        scope.launch {
            UpdatesScreenDownload(context, available, apkState, stateState).invoke()
        }
    }
}
