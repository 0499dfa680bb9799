/*
 * Cleanup for the scan screen's effect: it releases the Wi-Fi multicast lock, if there is one.
 */
package org.syravex.app

import android.net.wifi.WifiManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ScanScreenLockDisposer(
    private val scope: DisposableEffectScope,
    private val lock: WifiManager.MulticastLock?
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from release, such as releasing a lock that is not
        // held.
        runCatching { lock?.release() }
    }
}
