/*
 * Compose effect cleanup that destroys the held SpeechRecognizer when the effect is disposed.
 */
package org.syravex.app

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

class DisposeRecognizer(private val recognizer: SpeechRecognizer) : DisposableEffectResult {
    override fun dispose() = recognizer.destroy()
}
