/*
 * Suspending download step: fetches the APK for the available update, stores the file in apkState,
 * then sets the state to found.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdatesScreenDownload(private val context: Context, private val available: Updates.Available, private val apkState: MutableState<File?>, private val stateState: MutableState<String>) {
    suspend operator fun invoke() {
        // The download runs on the IO dispatcher.
        apkState.value = withContext(Dispatchers.IO) { Updates.downloadApk(context, available) }
        stateState.value = "found"
    }
}
