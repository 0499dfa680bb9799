package org.syravex.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "a new Syravex is ready" box.
 *
 * It checks itself: once on open and again every time the app is resumed.
 * It shows or hides on its own: nothing is drawn while [Updates.found] is
 * empty or after "Later" has been tapped.
 *
 * The APK is downloaded into a file first, and the installer is handed that
 * file.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Read once when first composed; the resume loop below refreshes it, since remember alone
    // would keep the first answer.
    var eligible by remember { mutableStateOf(context.packageManager.canRequestPackageInstalls()) }
    var dismissed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Check on open, and again every time the app is resumed — e.g. when
    // someone returns from granting the install permission.
    LaunchedEffect(Unit) {
        // The block is cancelled when the app leaves RESUMED and starts over on the next resume,
        // so a check still running at pause is dropped and retried.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            eligible = context.packageManager.canRequestPackageInstalls()

            val release = withContext(Dispatchers.IO) {
                // Any error from the check becomes null here instead of reaching the loop.
                runCatching { Updates.check(context) }.getOrNull()
            }
            // A failed check leaves any earlier result in place.
            if (release != null) Updates.found.value = release
        }
    }

    // Nothing is drawn until a release has been found.
    val available = Updates.found.value ?: return
    // Kept only while this banner stays composed; a fresh composition shows it again.
    if (dismissed) return

    Card(
        modifier = modifier.fillMaxWidth(),
        border = Ink.accent.copy(alpha = 0.45f),
        padding = 16.dp,
    ) {
        Eyebrow(
            "Update · ${Updates.installedVersion(context)} → ${available.version}",
            color = Ink.accentSoft,
            size = 10f,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text =
                if (eligible) "A new Syravex is ready to install."
                else "A new Syravex is ready. Allow Syravex to install its updates, then update.",
            style = Type.body(14.sp),
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Primary(
                label =
                    when {
                        // Permission comes first: without it the button never shows the download
                        // state.
                        !eligible -> "Allow updates"
                        busy      -> "Downloading…"
                        else      -> "Update now"
                    },
                onClick = {
                    when {
                        // Not allowed: send Syravex to the toggle, rather than
                        // fail silently. Coming back lets the check run again.
                        !eligible -> context.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                   Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        else -> {
                            // Set before launching so the button is disabled and a second tap
                            // cannot start another download.
                            busy = true
                            // Clears the previous error while the new attempt runs.
                            failure = null
                            // Tied to this banner's scope, so the download is cancelled if the
                            // banner leaves composition.
                            scope.launch {
                                // Reuse an APK already on disk for this version
                                // if there is one. Otherwise fetch it.
                                val apk = withContext(Dispatchers.IO) {
                                    runCatching {
                                        // A null here means no usable file yet, which falls
                                        // through to a download.
                                        Updates.downloaded(context, available)
                                            ?: Updates.download(context, available)
                                    }
                                }
                                // Reset on success and failure alike, before the installer opens.
                                busy = false
                                apk.fold(
                                    onSuccess = { Updates.install(context, it) },
                                    onFailure = { failure = it.message ?: "The download did not finish." },
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled  = !busy,
                busy     = busy,
            )
            Outline(
                label = "Later",
                onClick = { dismissed = true },
                height = 52.dp,
            )
        }
        failure?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = Type.body(13.sp, Ink.bad))
        }
    }
}
