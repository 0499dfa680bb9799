/*
 * Compose effect cleanup that does nothing, for effects with nothing to release.
 */
package org.syravex.app

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
