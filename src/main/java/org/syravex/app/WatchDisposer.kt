/*
 * Stops the held watch when the Compose effect is disposed.
 */
package org.syravex.app

import androidx.compose.runtime.DisposableEffectResult

class WatchDisposer(val watch: Watch) : DisposableEffectResult {

    override fun dispose() {

        watch.stop()

    }

}
