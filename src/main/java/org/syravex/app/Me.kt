/*
 * Draws the Me tab and the pages it opens, and starts the account and update work behind them.
 * MeScreen shows what this phone reports and a menu in which each row passes a page key to onPage,
 * so the caller decides which page comes next. The pages share MePage's layout. Network and
 * account calls run on Dispatchers.IO inside coroutines started from a remembered scope, and they
 * hand back Result values, which land in Compose state. Two counters in that state drive the
 * reloads: Account.changed keys every re-read of the signed-in state, and a local asked counter
 * restarts a page's load after an action succeeds.
 */
package org.syravex.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A page of the Me tab: back, eyebrow and title, then its content. */
@Composable
private fun MePage(eyebrow: String, title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before the padding, so the padding scrolls with the content. spacedBy
    // also adds 12 dp around the spacer below, which puts 12 + 8 + 12 = 32 dp between the back
    // button and the eyebrow.
    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 26.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The back glyph calls onBack directly; the page itself keeps no navigation state.
        Round(Glyph.Back, onBack, contentDescription = "Back")
        Spacer(Modifier.height(8.dp))
        Eyebrow(eyebrow)
        Text(title, style = Type.title(30.sp))
        content()
    }
}

/** One line of a menu: what it opens, what it holds now, and a chevron. */
@Composable
private fun MeRow(label: String, value: String, onClick: () -> Unit) {
    // Because the tap modifier comes before the padding, the tappable area includes the 12 dp
    // above and below the row.
    Row(
        Modifier.fillMaxWidth().tap(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the label all the width that is left, which pushes the value and the
        // chevron to the right edge; an empty value shows only the chevron.
        Text(label, Modifier.weight(1f), style = Type.strong(16.sp))
        Text(value, style = Type.body(14.sp, Ink.text3))
        Text("  ›", style = Type.body(16.sp, Ink.text3))
    }
}

/** The Me tab: this phone, the account, and the pages Shell opens through [onPage]. */
@Composable
fun MeScreen(home: Home?, device: DeviceState, onPage: (String) -> Unit) {
    val ctx = LocalContext.current
    // Read again after every sign-in.
    val email = remember(Account.changed.intValue) { Account.email(ctx).takeIf { Account.signedIn(ctx) } }
    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 120.dp)
    ) {
        Eyebrow(home?.name ?: "Syravex")
        Spacer(Modifier.height(6.dp))
        Text("Me", style = Type.title(30.sp))
        Spacer(Modifier.height(20.dp))
        Card(padding = 18.dp) {
            Eyebrow("This phone", bottom = 8.dp)
            // The name falls back in order: the home's own entry for this device, then the
            // platform model string, then "Phone".
            Text(home?.self?.name ?: Build.MODEL ?: "Phone", style = Type.strong(17.sp))
            // The status line below joins only its non-null parts with " · ". A phone charging on
            // Wi-Fi at 76% and 31.2 degrees reads "Charging · Wi-Fi · 76% · 31.2 °C · " followed
            // by the memory figure, and the memory part always shows. The temperature uses the
            // default locale's format, so the decimal mark follows the phone's locale.
            Spacer(Modifier.height(6.dp))
            // A battery level of -1 and a missing temperature are left out.
            Text(
                listOfNotNull(
                    if (device.charging) "Charging" else "On battery",
                    if (device.wifi) "Wi-Fi" else "No Wi-Fi",
                    device.batteryPercent.takeIf { it >= 0 }?.let { "$it%" },
                    device.temperatureC?.let { "%.1f °C".format(it) },
                    formatGigabytes(device.memoryBytes),
                ).joinToString(" · "),
                style = Type.body(14.sp, Ink.text3)
            )
            Spacer(Modifier.height(14.dp))
            Outline("When this phone helps", { onPage("when") }, height = 44.dp)
        }
        Spacer(Modifier.height(16.dp))
        MeRow("Account", email ?: "Sign in") { onPage("account") }
        MeRow("Credits", "") { onPage("credits") }
        // With no home the device count is blank, not zero.
        MeRow("Devices", home?.devices?.size?.toString() ?: "") { onPage("devices") }
        // An administrator's tabs show the organization, so the member's pages open from here.
        if (home?.admin == true) {
            // These rows pass the same kind of page keys as the rows above, so the caller's page
            // switch has to handle "chat", "models", "balance" and "api" as well.
            MeRow("Ask", "") { onPage("chat") }
            MeRow("Models", home?.model ?: "") { onPage("models") }
            MeRow("My balance", "") { onPage("balance") }
            MeRow("LAN API", "") { onPage("api") }
        }
        MeRow("Language", Languages.chosen(ctx).native) { onPage("language") }
        // The stored theme word is shown with its first letter capitalised, so "dark" reads
        // "Dark".
        MeRow("Appearance", Theme.choice.replaceFirstChar { it.uppercase() }) { onPage("appearance") }
        MeRow("Privacy", "") { onPage("privacy") }
        // While Updates.found holds a release, the row shows "New:" and its version; otherwise it
        // shows the version that is installed.
        MeRow("Updates", Updates.found.value?.let { "New: ${it.version}" } ?: Updates.installedVersion(ctx)) {
            onPage("updates")
        }
        MeRow("For experts", "") { onPage("experts") }
    }
}

/** Asks the centre to e-mail a code; an empty address is not sent. */
fun signInScreenSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    onSent: (String) -> Unit,
) {
    // Blank here means empty or only whitespace; in that case busy and error are left untouched
    // and nothing launches.
    if (email.value.isBlank()) return
    // busy is set before the launch, so the send button is disabled and shows progress at once,
    // before the IO work begins.
    busy.value = true
    error.value = null
    scope.launch {
        // The work object receives the MutableState itself, not a copy of the text, and runs on
        // the IO dispatcher; the result comes back as a Result.
        val sent = withContext(Dispatchers.IO) { SignInSendWork(email)() }
        // busy is cleared on both outcomes before either callback runs, so the button is enabled
        // again even when onSent moves to the code step.
        busy.value = false
        // onSent gets the trimmed address, which SignInScreen then shows. A failure shows the
        // exception's message, and that message can be null, which clears the error instead.
        sent.onSuccess { onSent(email.value.trim()) }.onFailure { error.value = it.message }
    }
}

/** Opens the centre's sign-in page for [provider] in the browser; the answer comes back as a link. */
fun signInScreenBrowser(context: Context, error: MutableState<String?>, provider: String) {
    // Both error sources are cleared because SignInScreen shows the local error or else
    // Account.failed; without this, an earlier failed browser attempt would stay on screen.
    error.value = null
    Account.failed.value = null
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
    val page = Intent(Intent.ACTION_VIEW, Account.browserSignIn(context, provider))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When no app can handle the view intent, startActivity throws; runCatching turns that into
    // the message shown under the buttons.
    runCatching { context.startActivity(page) }.onFailure { error.value = "No browser could open the sign-in." }
}

/** Runs an account [action] off the main thread; [done] is the note on success, else its error. */
fun securityScreenAct(
    scope: CoroutineScope,
    note: MutableState<String?>,
    asked: MutableIntState,
    action: () -> Result<*>,
    done: String,
) {
    // The coroutine is launched on the scope's own dispatcher, and only the action itself moves to
    // IO.
    scope.launch {
        // Only a success bumps asked, which restarts SecurityScreen's load of Account.me. A
        // failure puts the message in note and keeps the session list as it was.
        withContext(Dispatchers.IO) { SecurityActWork(action)() }
            .onSuccess { note.value = done; asked.intValue += 1 }
            .onFailure { note.value = it.message }
    }
}

/** Sign-in while signed out, the account and its sessions once signed in. */
@Composable
fun AccountScreens(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // out counts sign-outs done on this screen, so that remember below is recomputed even though
    // Account.changed does not move for them.
    var out by remember { mutableIntStateOf(0) }
    // Account.changed is bumped by every sign-in, the browser's included; out by signing out here.
    val signedIn = remember(Account.changed.intValue, out) { Account.signedIn(ctx) }
    // Switching between the two composables drops the remembered state of the one that leaves, so
    // coming back to sign-in starts again from the address step.
    if (signedIn) SecurityScreen(onBack) { out++ } else SignInScreen(onBack)
}

/**
 * Sign-in in two steps. While sentTo is null it asks for an address and offers the browser
 * providers; after a code is sent it asks for that code. The screen is left only when
 * AccountScreens sees the signed-in state change.
 */
@Composable
private fun SignInScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var sentTo by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    MePage("Account", "Sign in", onBack) {
        // Copying sentTo into a local val lets the else branch use it as a non-null String, which
        // a delegated var cannot be smart-cast to.
        val to = sentTo
        if (to == null) {
            Text("Syravex e-mails you a code.", style = Type.body(14.sp, Ink.text3))
            Field(email.value, SignInEmailChange(email, error), placeholder = "E-mail address")
            Primary("Send the code", SignInSendClick(scope, busy, error, email) { sentTo = it },
                enabled = !busy.value, busy = busy.value)
            Spacer(Modifier.height(8.dp))
            Outline("Sign in with Google", SignInGoogleClick(ctx, error))
            Outline("Sign in with GitHub", SignInGithubClick(ctx, error))
        } else {
            Text("A code went to $to.", style = Type.body(14.sp, Ink.text3))
            // Typing clears the last error, so a wrong-code message goes away as soon as the code
            // is edited.
            Field(code, { code = it; error.value = null }, placeholder = "The code")
            // On success nothing here changes state; the switch to SecurityScreen comes from
            // AccountScreens re-reading the sign-in when Account.changed moves. The code sent is
            // trimmed, and the button stays disabled while the field is blank.
            Primary("Sign in", {
                busy.value = true
                scope.launch {
                    val done = withContext(Dispatchers.IO) { Account.signInWithCode(ctx, to, code.trim()) }
                    busy.value = false
                    done.onFailure { error.value = it.message }
                }
            }, enabled = !busy.value && code.isNotBlank(), busy = busy.value)
        }
        // A browser sign-in that failed reports through Account.failed.
        (error.value ?: Account.failed.value)?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
    }
}

/**
 * Shows the signed-in account: its sessions, per-session and bulk sign-out, signing out here and a
 * deletion request. Account.me loads on first show and again after each action that succeeds
 * through securityScreenAct.
 */
@Composable
private fun SecurityScreen(onBack: () -> Unit, onSignedOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf<String?>(null) }
    val asked = remember { mutableIntStateOf(0) }
    var me by remember { mutableStateOf<Result<Account.Me>?>(null) }
    // Reloaded after every action that went through.
    LaunchedEffect(asked.intValue) { me = withContext(Dispatchers.IO) { Account.me(ctx) } }
    MePage("Account", Account.email(ctx) ?: "", onBack) {
        // There are three states: null while the first load runs, shown as a spinner; a failure,
        // shown as its message; and a success, shown as the session list. A reload does not reset
        // me, so the old list stays on screen until the new answer replaces it.
        val m = me?.getOrNull()
        me?.exceptionOrNull()?.let { Text(it.message ?: "", style = Type.body(14.sp, Ink.bad)) }
        if (me == null) Spinner(Ink.accent, 24.dp)
        if (m != null) {
            Eyebrow("Signed in on", top = 10.dp)
            // The current session comes first, as Account.me sorts them.
            for (s in m.sessions) Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.device, style = Type.strong(15.sp))
                    Text(
                        if (s.current) "This phone" else "${s.platform} · ${ago(s.seen * 1000)}",
                        style = Type.body(13.sp, Ink.text3)
                    )
                }
                // The current session gets no per-row button; it is ended by "Sign out here"
                // below.
                if (!s.current) Small("Sign out", SecuritySignOutClick(s, ctx, scope, note, asked), primary = false)
            }
            // The bulk button appears only while at least one session other than this one exists.
            if (m.sessions.any { !it.current }) {
                Outline("Sign out every other device", SecurityEndOthersClick(ctx, scope, note, asked), height = 44.dp)
            }
        }
        note.value?.let { Text(it, style = Type.body(14.sp, Ink.accentSoft)) }
        Spacer(Modifier.height(8.dp))
        // onSignedOut is AccountScreens' out++, which makes it read the signed-in state again and
        // show sign-in.
        Outline("Sign out here", SecuritySignOutLaunch(scope, onSignedOut, ctx), height = 44.dp)
        // The deletion request goes through the same note-and-reload path as the sign-outs, so its
        // outcome appears in the note above.
        Outline("Ask to delete the account", SecurityDeleteClick(ctx, scope, note, asked), height = 44.dp)
    }
}

/** The centre's credits: the balance and its ledger; signed out, the way to the account. */
@Composable
fun CreditsScreen(onBack: () -> Unit, onAccount: () -> Unit) {
    val ctx = LocalContext.current
    // The sign-in state is read again whenever Account.changed moves. The effect below is keyed on
    // it, so signing in while this page is open starts the load.
    val signedIn = remember(Account.changed.intValue) { Account.signedIn(ctx) }
    var answer by remember { mutableStateOf<Result<Pair<Long, List<Account.Line>>>?>(null) }
    LaunchedEffect(signedIn) { if (signedIn) answer = withContext(Dispatchers.IO) { Account.credits(ctx) } }
    MePage("Account", "Credits", onBack) {
        // The return stops the page after the prompt, so nothing below runs while signed out.
        if (!signedIn) {
            Text("Credits belong to an account. Sign in to see them.", style = Type.body(14.sp, Ink.text3))
            Primary("Sign in", onAccount)
            return@MePage
        }
        answer?.exceptionOrNull()?.let { Text(it.message ?: "", style = Type.body(14.sp, Ink.bad)) }
        // While the load is still running, or after it failed, the page ends here with no spinner,
        // showing at most the error line above.
        val (balance, ledger) = answer?.getOrNull() ?: return@MePage
        Eyebrow("Balance", top = 10.dp)
        Text(credits(balance.toDouble()), style = Type.display(56.sp))
        Eyebrow("Ledger", top = 10.dp)
        if (ledger.isEmpty()) Text("Nothing yet.", style = Type.body(14.sp, Ink.text3))
        // Each ledger line shows why, when and the signed amount.
        for (line in ledger) Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(line.why, style = Type.strong(15.sp))
                Text(ago(line.at * 1000), style = Type.body(13.sp, Ink.text3))
            }
            // A negative amount gets a typographic minus and its absolute value: −250 reads "−"
            // followed by credits(250.0) in text2, while 250 reads "+" followed by the same figure
            // in the good colour.
            Text(
                (if (line.amount < 0) "−" else "+") + credits(Math.abs(line.amount).toDouble()),
                style = Type.mono(14.sp, if (line.amount < 0) Ink.text2 else Ink.good)
            )
        }
    }
}

/** The home's cluster, the layers each device holds, and the seconds answers took. */
@Composable
fun ExpertsScreen(home: Home?, cluster: ClusterView?, careSec: Float, onBack: () -> Unit) {
    // Only the header column is fixed; the cluster view below takes all the remaining height
    // through weight(1f).
    Column(Modifier.fillMaxSize().background(Ink.bg)) {
        Column(
            Modifier.padding(start = 24.dp, end = 24.dp, top = 26.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Round(Glyph.Back, onBack, contentDescription = "Back")
            Spacer(Modifier.height(8.dp))
            Eyebrow("For experts")
            // The title prefers the live plan's model and layer count, then the home's model name,
            // then "No model yet".
            val plan = cluster?.plan
            Text(plan?.let { "${it.model} · ${it.layers} layers" } ?: home?.model ?: "No model yet",
                style = Type.strong(17.sp))
            // A part runs from begin up to end; a replica holds a copy and counts no layers.
            for (m in cluster?.members.orEmpty()) {
                // Members with no part in the plan are skipped. A part from 0 to 16 reads "name:
                // 16 layers, 0–16", and a replica of 16 to 32 reads "name: copy of 16–32".
                val part = plan?.parts?.get(m.key) ?: continue
                Text(
                    "${m.name}: " + (if (part.replica) "copy of " else "${part.end - part.begin} layers, ") +
                        "${part.begin}–${part.end}",
                    style = Type.mono(12.sp, Ink.text2)
                )
            }
            // careSec has one decimal and the default locale's decimal mark, so 12.34 reads
            // "12.3".
            Text("Answers took %.1f s in all.".format(careSec), style = Type.body(14.sp, Ink.text3))
        }
        Box(Modifier.weight(1f)) { ClusterScreen(cluster) }
    }
}

/** System, day or dark; the colours follow at once. */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    MePage("Appearance", "Day or dark", onBack) {
        // Each chip is selected when Theme.choice equals its stored word; choosing one goes
        // through AppearanceChoiceAction with that word.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("system" to "System", "day" to "Day", "dark" to "Dark").forEach { (value, label) ->
                Chip(label, Theme.choice == value, AppearanceChoiceAction(ctx, value))
            }
        }
        Text("System follows the phone's own setting.", style = Type.body(14.sp, Ink.text3))
    }
}

/** Where questions go, and the request to delete the account and its data. */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf<String?>(null) }
    val asked = remember { mutableIntStateOf(0) }
    // The three cards are fixed text; only the deletion request at the end does any work.
    MePage("Privacy", "Where questions go", onBack) {
        Card(padding = 18.dp) {
            Text("At home", style = Type.strong(15.sp))
            Text("What you ask stays on your home's devices.", style = Type.body(14.sp))
        }
        Card(padding = 18.dp) {
            Text("By voice", style = Type.strong(15.sp))
            Text("Heard by this phone's speech service; the question then goes to your home only.",
                style = Type.body(14.sp))
        }
        Card(padding = 18.dp) {
            Text("In a public pool", style = Type.strong(15.sp))
            Text("Answered by other people's devices. Syravex's own server sees the question to run it; " +
                "the devices see only numbers.", style = Type.body(14.sp))
        }
        Spacer(Modifier.height(8.dp))
        // This is the same deletion click as on the security page; its outcome shows in note just
        // below.
        Outline("Ask to delete the account", SecurityDeleteClick(ctx, scope, note, asked), height = 44.dp)
        note.value?.let { Text(it, style = Type.body(14.sp, Ink.accentSoft)) }
    }
}

/** Checks for a new Syravex, downloads it and hands it to the installer. */
@Composable
fun UpdatesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // state holds one of "loading", "found", "current", "none" or "offline", and any other value
    // is treated like "offline" in the text below.
    val state = remember { mutableStateOf("loading") }
    val apk = remember { mutableStateOf<File?>(null) }
    var checks by remember { mutableIntStateOf(0) }
    // Set when a download starts; a "found" state with no file after it means the download failed.
    var fetching by remember { mutableStateOf(false) }
    // Keyed on checks: each press of "Check again" increments it, which cancels and restarts this
    // effect, and the effect shows the spinner again before checking.
    LaunchedEffect(checks) {
        state.value = "loading"
        state.value = withContext(Dispatchers.IO) { UpdateCheckAction(ctx, Updates.found).check() }
    }
    MePage("Updates", "Syravex ${Updates.installedVersion(ctx)}", onBack) {
        val available = Updates.found.value
        when {
            // "found" takes the card branch only while Updates.found is non-null. Otherwise it
            // falls to the else branch and shows the no-answer text in text3, not in red.
            state.value == "loading" -> Spinner(Ink.accent, 24.dp)
            state.value == "found" && available != null -> Card(border = Ink.accent.copy(alpha = 0.45f), padding = 18.dp) {
                Eyebrow("Update · ${Updates.installedVersion(ctx)} → ${available.version}", Ink.accentSoft)
                Spacer(Modifier.height(12.dp))
                // The action is rebuilt on each composition, so it always sees the current apk
                // file.
                val act = UpdatesScreenAction(this, apk, ctx, scope, state, available)
                // The label reads Install once apk holds the downloaded file; fetching is set
                // before the action runs.
                Primary(if (apk.value != null) "Install" else "Download", { fetching = true; act() })
                if (fetching && apk.value == null) {
                    Text("The download did not finish.", style = Type.body(13.sp, Ink.bad))
                }
            }
            else -> {
                Text(
                    when (state.value) {
                        "current" -> "This is the newest Syravex."
                        "none" -> "No update is published yet."
                        else -> "The update server did not answer. Check the internet and try again."
                    },
                    style = Type.body(14.sp, if (state.value == "offline") Ink.bad else Ink.text3)
                )
                // Only the else branch offers "Check again", so a check can be repeated only while
                // no update card is shown.
                Outline("Check again", { checks++ }, height = 44.dp)
            }
        }
    }
}
