/*
 * Runs one spoken-question session: it asks for microphone permission if needed, then starts a
 * speech recognizer that reports partial text and voice level as the user speaks. It uses an
 * on-device recognizer when the phone has one. The recognizer's listener writes three remembered
 * states: partial, rawVolume and trouble. The screen reads them for the status line, the swelling
 * ring, the transcript and the footer. A final result goes to onHeard, the stop button sends
 * whatever partial text exists, and leaving the screen destroys the recognizer.
 */
package org.syravex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The speaking view: listening, what it heard so far, the cancel, the stop. */
@Composable
fun VoiceScreen(onCancel: () -> Unit, onHeard: (String) -> Unit) {
    val ctx = LocalContext.current
    // Set once from the current permission. After that, only the launcher callback changes it,
    // because remember keeps the first value across recompositions.
    var hasMic by remember {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // A refusal calls onCancel, so the screen never sits waiting without a microphone.
    val permit = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMic = granted
        if (!granted) onCancel()
    }
    // Keyed on Unit, so this runs only on first composition, and asks only when permission is
    // missing.
    LaunchedEffect(Unit) { if (!hasMic) permit.launch(Manifest.permission.RECORD_AUDIO) }

    val onDevice = Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
    var partial by remember { mutableStateOf("") }
    var rawVolume by remember { mutableFloatStateOf(0f) }
    var trouble by remember { mutableStateOf<String?>(null) }
    // The listener is built once inside DisposableEffect(Unit), so it calls through this holder to
    // reach the latest onHeard, not the one captured when the effect started. The phrase waits in
    // Asking until the chat sends it.
    val finish = rememberUpdatedState<(String) -> Unit> { Asking.pending = it; Asking.now = true; onHeard(it) }

    if (hasMic) {
        // Enters composition only once hasMic is true, so recognition starts after a grant. If
        // hasMic turned false, the effect would leave and onDispose would run.
        DisposableEffect(Unit) {
            val ok = onDevice || SpeechRecognizer.isRecognitionAvailable(ctx)
            if (!ok) {
                trouble = "This phone has no speech service to hear with."
                onDispose { }
            } else {
                // The SDK check repeats the one inside onDevice so the call that needs API 31 is
                // guarded right where it is made.
                val rec = if (onDevice && Build.VERSION.SDK_INT >= 31)
                    SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                else SpeechRecognizer.createSpeechRecognizer(ctx)
                // Read by listen() every time it builds an intent. It becomes false once, on a
                // server error, and nothing sets it back, so every later restart asks for online
                // hearing.
                var preferOffline = true
                fun listen() {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline)
                    }
                    rec.startListening(intent)
                }
                rec.setRecognitionListener(object : RecognitionListener {
                    // Holds the latest partial text so onResults has a fallback when the final
                    // list is empty or blank.
                    private var last = ""
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    // Maps level to 0..1 as (rmsdB + 2) / 12. For example, -2 dB gives 0, 4 dB
                    // gives 0.5, and 10 dB or more clamps to 1.
                    override fun onRmsChanged(rmsdB: Float) { rawVolume = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                    // Only the top hypothesis is used. A null bundle or empty list leaves both
                    // last and partial unchanged.
                    override fun onPartialResults(partialResults: Bundle?) {
                        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()?.let { last = it; partial = it }
                    }
                    // If the final first result is "" but last is "lights on", then "lights on" is
                    // sent. If both are blank, the screen stops with a message. Nothing restarts
                    // listening after this callback.
                    override fun onResults(results: Bundle?) {
                        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()?.ifBlank { null } ?: last
                        if (text.isNotBlank()) finish.value(text) else trouble = "Nothing heard. Try again."
                    }
                    // A second server error, once preferOffline is false, falls through to
                    // errorWords, which gives the default message. No-match and timeout restarts
                    // have no count, so they repeat until another outcome.
                    override fun onError(error: Int) {
                        // Retry online when offline hearing fails; keep listening after silence or no match.
                        if (error == SpeechRecognizer.ERROR_SERVER && preferOffline) {
                            preferOffline = false; listen(); return
                        }
                        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                            listen(); return
                        }
                        // Setting trouble turns the status to Stopped and replaces the footer
                        // text; listening is not restarted.
                        trouble = errorWords(error)
                    }
                })
                // The listener is attached before the first startListening so no callback is
                // missed.
                listen()
                onDispose { rec.destroy() }
            }
        }
    }

    // Eases jumps in rawVolume over 120 ms; loud drives the ring below.
    val loud by animateFloatAsState(rawVolume, tween(120), label = "level")
    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        AsciiField(Modifier.fillMaxWidth().height(440.dp).padding(top = 220.dp), maxOpacity = 0.16f)

        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 26.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            Status(if (trouble == null) "Listening" else "Stopped", if (trouble == null) Ink.bad else Ink.text3)
            Box(
                Modifier.height(44.dp).clip(pill).border(1.dp, Ink.line2, pill)
                    .clickable(onClick = onCancel).padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center
            ) { Text("Cancel", style = Type.label(15.sp)) }
        }

        // A ring of strokes that swells with the voice, around the stop button.
        Box(Modifier.fillMaxWidth().padding(top = 230.dp), contentAlignment = Alignment.TopCenter) {
            Canvas(Modifier.size(300.dp)) {
                val c = Offset(size.width / 2, size.height / 2)
                // The faint outline sits at 150 dp, the canvas edge. The tinted disc beneath the
                // strokes has a 110 dp radius.
                drawCircle(Ink.text1.copy(alpha = 0.05f), 150.dp.toPx(), c, style = Stroke(1.dp.toPx()))
                drawCircle(Ink.accent.copy(alpha = 0.08f), 110.dp.toPx(), c)
                // 48 strokes, one every 7.5 degrees.
                val n = 48
                for (i in 0 until n) {
                    val a = 2 * Math.PI * i / n
                    // The sine term runs 0..1 and is rescaled to 0.45..1, then multiplied by (loud
                    // + 0.25). Silence therefore gives 0.1125..0.25 and full volume gives
                    // 0.5625..1.25. The i * 1.7 phase makes neighbours differ, and loud * 9 shifts
                    // the pattern as the level moves.
                    val wobble = (((sin(i * 1.7 + loud * 9) + 1) / 2).toFloat() * 0.55f + 0.45f) * (loud + 0.25f)
                    val r0 = 62.dp.toPx()
                    // At the largest wobble of 1.25, the stroke ends at 62 + 16 + 57.5 = 135.5 dp,
                    // inside the 150 dp half-canvas.
                    val r = r0 + 16.dp.toPx() + 46.dp.toPx() * wobble
                    // Alpha runs from 0.55 up to 1.0 as wobble reaches 1.
                    val col = Ink.accent.copy(alpha = wobble.coerceAtMost(1f) * 0.45f + 0.55f)
                    drawLine(
                        col,
                        Offset(c.x + cos(a).toFloat() * r0, c.y + sin(a).toFloat() * r0),
                        Offset(c.x + cos(a).toFloat() * r, c.y + sin(a).toFloat() * r),
                        strokeWidth = 2.6f.dp.toPx(), cap = StrokeCap.Round
                    )
                }
            }
            // Submits the current partial text without waiting for a final result, and calls
            // onCancel when nothing has been heard yet.
            Box(
                Modifier.padding(top = 102.dp).size(96.dp).clip(CircleShape).background(Ink.text1)
                    .clickable { if (partial.isNotBlank()) finish.value(partial) else onCancel() },
                contentAlignment = Alignment.Center
            ) { Box(Modifier.size(24.dp).clip(RoundedCornerShape(5.dp)).background(Ink.bg)) }
        }

        Column(Modifier.align(Alignment.BottomStart).padding(start = 24.dp, end = 24.dp, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Eyebrow("What it hears", size = 10f)
            val showing = partial
            // Splits on single spaces only. For "turn on the lights", "turn on" is plain, "the
            // lights" is gold, then an ellipsis follows. With two words or fewer, the plain part
            // is empty and no leading space is added.
            val words = showing.split(' ')
            Text(
                buildAnnotatedString {
                    if (showing.isEmpty()) withStyle(SpanStyle(color = Ink.text3)) { append("Speak…") }
                    else {
                        append(words.dropLast(2).joinToString(" "))
                        if (words.size > 2) append(" ")
                        withStyle(SpanStyle(color = Ink.gold)) { append(words.takeLast(2).joinToString(" ")) }
                        withStyle(SpanStyle(color = Ink.text3)) { append("…") }
                    }
                },
                style = Type.title(28.sp).copy(lineHeight = 34.sp)
            )
            // A local copy of the delegated state so the null check below can smart-cast it.
            val trouble = trouble
            // An error message takes the place of the note about where speech is heard, and that
            // note depends on onDevice.
            Text(
                trouble ?: if (onDevice) "Heard on this phone. Nothing is sent anywhere."
                else "Heard by this phone's speech service; the question then goes to your home only.",
                style = Type.body(15.sp, if (trouble != null) Ink.bad else Ink.text3)
            )
        }
    }
}

/** A dot in [color] and a word: whether the phone is listening. */
@Composable
private fun Status(text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(text, style = Type.label(15.sp, Ink.text1))
    }
}

/**
 * Turns a recognizer error code into the sentence shown. Codes not listed here, including server,
 * no-match and timeout, get the default message.
 */
private fun errorWords(error: Int) = when (error) {
    SpeechRecognizer.ERROR_AUDIO -> "The microphone could not be opened."
    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "The speech service could not be reached."
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is off for this app."
    else -> "Nothing heard. Try again."
}

/** Starts [recognizer] on free speech with partial results, preferring offline hearing while [offline] holds. */
fun listen(recognizer: SpeechRecognizer, offline: Ref.BooleanRef) {
    recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline.element)
    })
}

/*
 * Shows the model-selection screen: which model the home currently runs, the home's devices, a
 * list of model options to switch to, and a toggle for careful answers. When the pull's ready
 * state changes, an effect reloads the option list and the stored models into local state. Each
 * row then derives its status from three sources: the stored list, the current `Brain.pull`, and
 * the local `starting` marker. Tapping a row either switches to a stored copy of the model or
 * hands the option to `Brain.start`. The careful flag is owned by the caller and only read and
 * reported here.
 */
/**
 * `careful` is state owned by the caller. The toggle at the bottom reports changes through
 * `onCareful`, and `onBack` is wired to the round back button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModelsScreen(
    home: Home?,
    careful: Boolean,
    onCareful: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // These four values are remembered across recompositions but start empty on first composition.
    // Until the effect finishes loading, the list shows no rows and nothing counts as active.
    var options by remember { mutableStateOf(emptyList<Choice>()) }
    var stored by remember { mutableStateOf(emptyList<StoredModel>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the title of the option being switched to, or null. While it is set, every row's click
    // is disabled and that row shows a spinner.
    var starting by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reload the choices and the stored models whenever the pull's ready state changes.
    LaunchedEffect(Brain.pull?.ready) {
        // If loading the choices fails, its message goes into `error`, and a later success clears
        // it. A failed stored-models load is ignored, so `stored` keeps its previous value.
        patiently { loadChoices() }.onSuccess { options = choices(it); error = null }
            .onFailure { error = it.message }
        patiently { loadStored() }.onSuccess { stored = it }
    }

    val brain = home?.model
    // Picks the first option whose name loosely matches the home's model. For example, a home
    // model of "phi" would match an option named "phi-3-mini". The list order therefore decides
    // between several loose matches.
    val active = if (brain != null) options.firstOrNull { same(it.model.name, brain) } else null
    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        HomeRing(
            listOf(Arc("", 1f, false, true)),
            Modifier.align(Alignment.TopEnd).offset(140.dp, (-60).dp),
            260.dp,
        ) {}
        Column(
            Modifier
                .fillMaxSize()
        ){
            Box(
                Modifier
                    .padding(start = 24.dp, top = 26.dp)
            ) { Round(Glyph.Back, onBack, contentDescription = "Back") }
            Column(
                Modifier
                    .weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(24.dp))
                Eyebrow("Its brain, now")
                Spacer(Modifier.height(12.dp))
                // Uses the matched option's title when there is one, otherwise the raw model name,
                // otherwise a placeholder. A raw name with no matching option gets the smaller 30
                // sp size and is repeated below in mono.
                Text(
                    (active?.title ?: brain ?: "None yet"),
                    style = Type.display((if (active == null && brain != null) 30 else 52).sp),
                )
                if (brain != null && active == null) Text(brain, style = Type.mono(12.sp, Ink.text3))
                Spacer(Modifier.height(16.dp))
                // Devices in the home; this phone comes last and is tinted gold.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // `sortedBy` on a Boolean puts false before true, so this phone sorts last.
                    // Because the sort is stable, the other devices keep their original order.
                    val devs = home?.devices.orEmpty().sortedBy { it.self }
                    for (d in devs) {
                        Box(
                            Modifier
                                .height(28.dp)
                                .clip(pill)
                                .background(if (d.self) Ink.gold.copy(alpha = 0.12f) else Ink.raised)
                                .padding(horizontal = 12.dp),
                            Alignment.Center,
                        ) {
                            Text(
                                if (d.self) "this phone" else d.name.lowercase(),
                                style = Type.mono(11.sp,
                                    if (d.self) Ink.gold else Ink.text2),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(44.dp))
                Eyebrow("Change it", bottom = 10.dp)
                Spacer(Modifier.height(10.dp))
                error?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
                for (option in options) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                    // Only a complete stored model makes a row switchable without a pull. Its name
                    // is matched loosely, as for the active model.
                    val got = stored.firstOrNull {
                        it.complete && same(it.name, option.model.name)
                    }
                    // Unlike the loose name match, the pull counts for this row only on an exact
                    // name match, and only while it is neither ready nor failed.
                    val pulling = Brain.pull?.takeIf {
                        it.model == option.model.name && !it.ready && it.error == null
                    }
                    // A row counts as in use by comparing titles, so two options that share a
                    // title would both show as in use.
                    val current = active?.title == option.title
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(!current && pulling == null && starting == null) {
                                if (got != null) {
                                    // `starting` is set before the coroutine launches, so the
                                    // spinner appears and clicks lock at once. `useStoredModel`
                                    // receives setters so it can report an error and reset
                                    // `starting`.
                                    starting = option.title
                                    scope.launch { useStoredModel(got, { error = it }, { starting = it }) }
                                } else {
                                    Brain.start(option)
                                }
                            }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(option.title, style = Type.strong(17.sp))
                            Text(option.line, style = Type.body(13.sp, Ink.text3).copy(lineHeight = 17.sp))
                        }
                        when {
                            current -> Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(6.dp).clip(CircleShape).background(Ink.accentSoft))
                                Spacer(Modifier.width(8.dp))
                                Text("IN USE", style = Type.eyebrow(Ink.text1, 11.sp, 0.12f))
                            }
                            starting == option.title -> Spinner(Ink.accent, 16.dp)
                            pulling != null -> Text(
                                "${if (pulling.total > 0L) 100 * pulling.done / pulling.total else 0L}%",
                                style = Type.eyebrow(Ink.accentSoft, 11.sp, 0.1f),
                            )
                            got != null -> Text("READY", style = Type.eyebrow(Ink.good, 11.sp, 0.12f))
                            else -> Text(
                                "GET · ${formatGigabytes(option.quant.bytes)}",
                                style = Type.eyebrow(Ink.text2, 11.sp, 0.1f),
                            )
                        }
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                Spacer(Modifier.height(24.dp))
            }
            // The scrolling column above takes the remaining height through `weight(1f)`, which
            // keeps this card pinned at the bottom of the screen.
            Row(
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Ink.card)
                    .border(1.dp, Ink.accent.copy(alpha = 0.3f), RoundedCornerShape(24.dp))
                    .padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("Careful answers", style = Type.strong(17.sp))
                    Text(
                        "It answers three times and shows what most agree on. Slower, surer.",
                        style = Type.body(13.sp).copy(lineHeight = 18.sp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The switch renders the caller's value and reports taps through `onCareful`. It
                // flips visually only after the caller updates `careful`.
                Toggle(careful, onCareful, label = "Careful answers")
            }
        }
    }
}

/** Loose, case-insensitive match: the names are equal or one contains the other. */
private fun same(modelName: String, containerModel: String): Boolean =
    modelName.equals(containerModel, ignoreCase = true) ||
        modelName.contains(containerModel, ignoreCase = true) ||
        containerModel.contains(modelName, ignoreCase = true)
