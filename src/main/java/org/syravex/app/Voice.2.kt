/*
 * Shows the model-selection screen: which model the home currently runs, the home's devices, a
 * list of model options to switch to, and a toggle for careful answers. When the pull's ready
 * state changes, an effect reloads the option list and the stored models into local state. Each
 * row then derives its status from three sources: the stored list, the current `Brain.pull`, and
 * the local `starting` marker. Tapping a row either switches to a stored copy of the model or
 * hands the option to `Brain.start`. The careful flag is owned by the caller and only read and
 * reported here.
 */
package org.syravex.app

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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
            ) { Round(Glyph.Back, onBack, description = "Back") }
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
                                .clip(RoundedCornerShape(999.dp))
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
                Eyebrow("Change it", gap = 10.dp)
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
                                "GET · ${"%.1f GB".format(option.quant.bytes / 1.073741824e9)}",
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
                Toggle(careful, onCareful, description = "Careful answers")
            }
        }
    }
}

/** Loose, case-insensitive match: the names are equal or one contains the other. */
private fun same(modelName: String, containerModel: String): Boolean =
    modelName.equals(containerModel, ignoreCase = true) ||
        modelName.contains(containerModel, ignoreCase = true) ||
        containerModel.contains(modelName, ignoreCase = true)
