/*
 * Downloads the given available update through Updates.download, turning any thrown failure into a
 * null result.
 */
package org.syravex.app

import android.content.Context
import java.io.File

private class DownloadUpdateAction(
    private val context: Context,
    private val available: Updates.Available,
) {
    internal suspend fun download(): File? {
        return runCatching { Updates.download(context, available) }.getOrNull()
    }
}
