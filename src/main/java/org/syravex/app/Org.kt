/*
 * Compose screens for an organization's models and for a person's token balance, plus a sheet for
 * asking administrators for more tokens. OrgTop heads both screens with the organization and
 * department. OrgModelsScreen reads the running model and device count from Home. BalanceScreen
 * reads the person's limit from Home, polls this phone's weekly work and opens AskMoreSheet
 * through AskedOr, whose open-request text is formatted by spaced and ago. The sheet sends through
 * Home.askMore and closes itself shortly after a success.
 */
package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/** Organization and department above the screen's title. */
@Composable
internal fun OrgTop(home: Home, title: String) {
    val me = home.me
    // Blank parts are dropped before joining, so a missing department leaves no dangling
    // separator: name "North" with no department gives "NORTH". Locale.ROOT keeps the uppercasing
    // the same on every device language.
    Eyebrow(
        listOf(home.name, me?.department ?: "")
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .uppercase(Locale.ROOT)
    )
    Spacer(Modifier.height(6.dp))
    Text(title, style = Type.title(30.sp))
}

/** The organization's models. What an administrator switched on. */
@Composable
fun OrgModelsScreen(home: Home, onAsk: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 120.dp)
    ) {
        OrgTop(home, "Models")
        Spacer(Modifier.height(20.dp))

        val running = home.model
        // A null model is treated as still starting, so the Ask button appears only once a model
        // name is known.
        if (running == null) {
            Card(padding = 18.dp) {
                Text("Being heated up", style = Type.strong(17.sp))
                Spacer(Modifier.height(6.dp))
                Text(
                    "The phone is checking on the organization. It's usually quick.",
                    style = Type.body(14.sp)
                )
            }
        } else {
            Card(border = Ink.accent.copy(alpha = 0.35f), padding = 18.dp) {
                Eyebrow("Running now", Ink.good)
                Spacer(Modifier.height(8.dp))
                Text(running, style = Type.strong(17.sp))
                Spacer(Modifier.height(6.dp))
                Text(
                    "On ${home.on} " + (if (home.on == 1) "device" else "devices") + " of ${home.name}. " +
                        "What you ask stays on them.",
                    style = Type.body(14.sp)
                )
                Spacer(Modifier.height(16.dp))
                Primary("Ask it", onAsk)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "An administrator chooses which models run and who may ask them.",
            style = Type.body(14.sp, Ink.text3)
        )
    }
}

/** What is left to ask, and how many tokens this phone has given this week. */
@Composable
fun BalanceScreen(home: Home, onWhen: () -> Unit) {
    val ctx = LocalContext.current
    // Each increment changes the key of the remember below, which makes Work.days run again.
    var tick by remember { mutableIntStateOf(0) }
    // The loop starts once when the screen enters composition and is cancelled when it leaves.
    // delay suspends rather than blocking, so the UI keeps running between reloads.
    LaunchedEffect(Unit) {
        // Reload the week every 30 seconds.
        while (true) { delay(30_000); tick++ }
    }
    val week = remember(tick) { Work.days(ctx, 7) }
    val me = home.me
    var asking by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 120.dp)
    ) {
        OrgTop(home, "My balance")
        Spacer(Modifier.height(24.dp))

        Eyebrow("Left to ask", top = 10.dp)
        // The cases are checked in order: no person gives a dash, unlimited gives "No limit",
        // otherwise the count is grouped. Where the locale groups with commas, 12345 becomes "12
        // 345".
        Text(
            when {
                me == null -> "—"
                me.unlimited -> "No limit"
                else -> "%,d".format(me.tokensLeft).replace(',', ' ')
            },
            style = Type.display(56.sp)
        )
        // Only limited users see an explanation of where their tokens come from. It depends on
        // whether the organization lets devices earn. A missing or unlimited person gets the
        // no-limit line.
        Text(
            if (me != null && !me.unlimited)
                (if (home.earn)
                    "Tokens your devices earned by helping the organization."
                else
                    "Tokens for today; the day's limit comes back tomorrow.")
            else "The organization sets no limit for you.",
            style = Type.body(14.sp, Ink.text3)
        )

        Spacer(Modifier.height(28.dp))
        Eyebrow("What this phone gave · this week", top = 10.dp)
        Spacer(Modifier.height(10.dp))
        Bars(
            week.map { it.layerTokens }, accent = Ink.accent, height = 90.dp,
            gap = 6.dp, radius = 4.dp
        )
        Spacer(Modifier.height(8.dp))
        // Requests from all seven days are summed. Zero and exactly one each get their own
        // wording.
        val answers = week.sumOf { it.requests }
        Text(
            if (answers == 0L) "It has not helped yet this week."
            else "It helped with ${count(answers)} " + (if (answers == 1L) "answer" else "answers") + ".",
            style = Type.body(14.sp, Ink.text3)
        )

        Spacer(Modifier.height(24.dp))
        Card(padding = 18.dp) {
            Text(
                if (home.earn) "To earn more" else "To get more",
                style = Type.strong(15.sp)
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (home.earn)
                    "Leave your computer on and your phone charging on the office Wi-Fi. " +
                    "They earn while they help."
                else
                    "Ask an administrator: they can give tokens from the organization's reserve.",
                style = Type.body(14.sp)
            )
            if (home.earn) {
                Spacer(Modifier.height(14.dp))
                Outline("When this phone helps", onWhen, height = 44.dp)
            }

            // The request option is shown only to someone with a limit, since an unlimited or
            // unknown person has nothing to ask for.
            if (me != null && !me.unlimited) {
                Spacer(Modifier.height(14.dp))
                AskedOr(home) { asking = true }
            }
        }
    }

    // The sheet is drawn after the Column so it sits over the screen. Closing it resets the flag,
    // which removes it from composition.
    if (asking) AskMoreSheet { asking = false }
}

/** [n] with spaces between the thousands. */
fun spaced(n: Long): String =
    "%,d".format(n).replace(',', ' ').replace('\u00a0', ' ')

/** How long ago [ms] was, in words. */
fun ago(ms: Long): String {
    // Elapsed whole minutes, clamped at zero, so a timestamp slightly in the future still reads
    // "just now".
    val m = ((System.currentTimeMillis() - ms) / 60_000).coerceAtLeast(0)
    return when {
        m < 1 -> "just now"
        m < 60 -> "$m min ago"
        // Hours are used up to two days: 90 minutes gives "1 h ago" and 47 hours gives "47 h ago".
        // 3000 minutes falls through and gives "2 days ago".
        m < 48 * 60 -> "${m / 60} h ago"
        else -> "${m / (24 * 60)} days ago"
    }
}

/** The open token request, or a button to make one. */
@Composable
fun AskedOr(home: Home, onAsk: () -> Unit) {
    // A non-null request replaces the button, so a second request cannot be started while one is
    // open.
    val a = home.asked
    if (a != null) {
        Text(
            "You asked for ${spaced(a.tokens)} tokens ${ago(a.atMs)}. " +
                "An administrator sees it.",
            style = Type.body(14.sp, Ink.accentSoft)
        )
    } else {
        Primary("Ask for more tokens", onAsk)
    }
}

/** Asks an administrator for more tokens: how many, and why. */
@Composable
fun AskMoreSheet(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The starting amount equals one of the chip values, so that chip is selected when the sheet
    // opens.
    var amount by remember { mutableLongStateOf(5_000) }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds the outcome and message of the last send, and null before any send. It is cleared at
    // each new send so an old message does not linger.
    var sent by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    Sheet(onClose) {
        Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Eyebrow("Ask for more", Ink.accentSoft)
            Text("How many tokens?", style = Type.title(26.sp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are the only way to pick an amount. Tapping one sets amount, which also
                // updates the button label.
                listOf(1_000L, 5_000L, 20_000L, 50_000L).forEach {
                    Chip(spaced(it), amount == it) { amount = it }
                }
            }
            Field(reason, { reason = it }, placeholder = "Why, in a few words (the administrators read it)")

            Primary(
                "Ask for ${spaced(amount)} tokens",
                {
                    // busy disables the button until the reply arrives, preventing a second send
                    // of the same request.
                    busy = true; sent = null
                    scope.launch {
                        // The reason goes as typed, even if empty. The returned pair gives both
                        // the colour and the text shown below the button.
                        val (ok, msg) = Home.askMore(amount, reason)
                        busy = false
                        sent = ok to msg
                        // On success the message stays visible for 1.6 seconds before the sheet
                        // closes. On failure the sheet stays open with the message shown in the
                        // bad colour, so the person can try again.
                        if (ok) delay(1600)
                        if (ok) onClose()
                    }
                },
                enabled = !busy, busy = busy
            )
            sent?.let { (ok, msg) ->
                Text(msg, style = Type.body(14.sp, if (ok) Ink.good else Ink.bad))
            }
            Text(
                "What you asked in the chat is never sent: only the amount and your reason.",
                style = Type.body(12.sp, Ink.text4)
            )
        }
    }
}
