/*
 * Turns SpeechRecognizer callbacks into Compose state: an input level, the latest partial
 * transcript, a failure message, and final text passed to the callback held in latest. If the
 * shared offline flag is set, a language error clears it and restarts listening through listen.
 * Any other error, or a second language error, sets a message for the user.
 */
package org.syravex.app

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

class VoiceRecognitionListener(
    private val levelState: MutableFloatState,
    private val offline: Ref.BooleanRef,
    private val recognizer: SpeechRecognizer,
    private val failedState: MutableState<String?>,
    private val heardState: MutableState<String>,
    private val latest: State<(String) -> Unit>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) {
        // Maps rmsdB from -2 to 10 linearly onto 0 to 1; for example, 4 gives 6/12 = 0.5, values
        // below -2 clamp to 0 and values above 10 clamp to 1.
        levelState.floatValue = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        // Offline recognition lacks this language: retry once with the online service.
        if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && offline.element) {
            // Cleared before restarting, so a second language error falls through to the message
            // below instead of retrying again.
            offline.element = false
            listen(recognizer, offline)
            return
        }
        val message = when (error) {
            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                "The speech service needs the internet on this phone."
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                "This phone's speech service does not hear this language. Add it in the phone's voice settings."
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                "Nothing was heard. Tap Cancel and try again."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                "The speech service is busy. Tap Cancel and try again."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "The microphone is not allowed."
            else ->
                "The speech service stopped. Tap Cancel and try again."
        }
        failedState.value = message
    }

    override fun onResults(results: Bundle?) {
        // Takes the top hypothesis; a null bundle, a missing list or an empty string falls back to
        // the last non-blank partial text.
        val heard = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
            .ifEmpty { heardState.value }
        if (heard.isNotBlank()) {
            // Reads latest when the result arrives, so a callback swapped in after listening began
            // still gets the text.
            latest.value.invoke(heard)
        } else {
            failedState.value = "Nothing was heard."
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        // Blank partials are skipped so they don't wipe earlier text that onResults may fall back
        // on.
        if (!partial.isNullOrBlank()) {
            heardState.value = partial
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
