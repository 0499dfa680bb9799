/*
 * Shows one pool cluster's details, runs a chat with it against the server's streaming ask
 * endpoint, and shows the proof of how an answer was computed. PoolChatScreen keeps its chat state
 * in MutableState holders and hands those holders to poolChatScreenSend. That function appends the
 * user turn, saves it through Chats.put, then runs poolChatScreenSendRequest on the IO dispatcher,
 * which grows the answer piece by piece and writes the finished conversation when the done line
 * arrives. An AtomicReference holding the live connection is shared by the request, the stop
 * button and the send function's cleanup. ProofScreen reads the proof JSON that the done line
 * stored on the answer's Said.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a cluster's kind key to a plural display name; every lookup in this file falls back to the
 * raw kind when the key is missing.
 */
val KIND_NAMES = mapOf("computers" to "Computers", "mac" to "Macs", "phones" to "Phones", "mixed" to "Mixed")

/** Credits for display: large amounts as formatted, smaller ones without trailing zeros, "0" when nothing is left. */
fun credits(n: Double): String {
    // Rounding happens before trimming, so a value near a boundary can show the next band's text:
    // 99.999 takes the middle branch and becomes "100.00" then "100", and 0.99999 becomes "1.0000"
    // then "1". Trimming also removes a ',' because format uses the default locale, which may
    // write a decimal comma. Other examples: 2.50 gives "2.5", 3.0 gives "3", 0.00012 gives
    // "0.0001", 1234.6 gives "1235".
    return if (n >= 100.0) {
        "%.0f".format(n)
    } else if (n >= 1.0) {
        "%.2f".format(n).trimEnd('0').trimEnd('.', ',')
    } else {
        "%.4f".format(n).trimEnd('0').trimEnd('.', ',').ifEmpty { "0" }
    }
}

/** Speed line of a cluster, or a note that it was not measured yet. */
fun speedOf(c: PoolCluster): String = c.tokensPerSecond?.let {
    "%.1f".format(it) + " TOK/S · " + c.speedIs.uppercase()
} ?: "SPEED NOT YET"

/**
 * Detail page of one cluster: a status line, a ring with the online device count, a label/value
 * table, and actions that depend on the cluster. Chat is enabled only while the cluster is online,
 * and the give action is offered only when takesPhones is true.
 */
@Composable
fun PoolClusterScreen(c: PoolCluster, onBack: () -> Unit, onChat: () -> Unit, onGive: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Ink.bg).verticalScroll(rememberScrollState())
            .padding(bottom = 110.dp)
    ) {
        Box(Modifier.padding(start = 24.dp, top = 26.dp)) { Round(Glyph.Back, onBack, contentDescription = "Back") }
        Column(
            Modifier.padding(horizontal = 24.dp).padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Eyebrow(
                if (c.online) "\u25cf RUNNING \u00b7 ${c.region.uppercase()}" else "NOT REPORTING NOW",
                color = if (c.online) Ink.good else Ink.text3
            )
            Spacer(Modifier.height(18.dp))
            Box(contentAlignment = Alignment.Center) {
                // The ring is drawn full only when the cluster is online with at least one device,
                // and empty otherwise.
                PowerRing(if (c.online && c.devices > 0) 1f else 0f, Ink.accent, !c.online, 150.dp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // When offline, the count is blank rather than a possibly stale number.
                    Text(
                        if (c.online) c.devices.toString() else "", style = Type.display(44.sp)
                    )
                    Text("DEVICES ONLINE", style = Type.eyebrow(Ink.text3, 10.sp, 0.12f))
                }
            }
            Spacer(Modifier.height(20.dp))
            Centered(c.name, Type.title(26.sp))
            Spacer(Modifier.height(6.dp))
            Centered(
                (KIND_NAMES[c.kind] ?: c.kind) + " · " + c.model, Type.body(15.sp, Ink.text3)
            )
        }
        // Plain English, every figure: token money is spelled out instead of a sign.
        Column(Modifier.padding(horizontal = 24.dp).padding(top = 26.dp)) {
            val speed = c.tokensPerSecond?.let {
                "%.1f".format(it) + " tokens/s \u00b7 ${c.speedIs}"
            } ?: "not measured yet"
            // Round-trip time is looked up in Pool.times by cluster id and shown in milliseconds;
            // without an entry the row's value is left empty.
            val time = Pool.times[c.id]?.let { "$it ms" } ?: ""
            val rows = listOf(
                "Speed" to speed,
                "Time from here" to time,
                "Rings" to (if (c.online) c.rings.toString() else ""),
                "Waiting now" to (if (c.online) "${c.waiting} question" + (if (c.waiting == 1) "" else "s") else ""),
                "Memory lent" to (if (c.memoryLent > 0L) "%.1f GB".format(c.memoryLent / 1e9) else ""),
                "Price" to "${credits(c.pricePerMillion)} credits per million tokens",
            )
            // Each row is preceded by a 1 dp divider, so the table has a rule above every row but
            // none below the last.
            for ((label, value) in rows) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, Modifier.weight(1f), style = Type.body(15.sp, Ink.text3))
                    Text(value, style = Type.mono(13.sp, Ink.text1))
                }
            }
            Spacer(Modifier.height(24.dp))
            Primary("Chat with this cluster", onChat, enabled = c.online)
            Spacer(Modifier.height(10.dp))
            // Only clusters that take phones offer the give button; the others explain why, using
            // the lowercase kind name.
            if (c.takesPhones) {
                Outline("Give my phone to it", onGive)
            } else {
                Text(
                    "This cluster takes ${KIND_NAMES[c.kind]?.lowercase() ?: c.kind}, not phones: " + "this phone can ask it, and give to a cluster of phones.", style = Type.body(
                        13.sp, Ink.text3
                    )
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "An answer is paid for by its tokens, from your credits. " + "The devices that computed it share most of it.", style = Type.body(
                    13.sp,
                    Ink.text3
                )
            )
        }
    }
}

// The chat screen of one pool: it loads the chats, keeps the question, answer and busy
// state, and lays out the header, the conversation and the ask bar, or the proof view
// when one is open.
@Composable
fun PoolChatScreen(c: PoolCluster, open: String?, onBack: () -> Unit, onSignIn: () -> Unit, onWallet: () -> Unit, onOpened: (String?) -> Unit) {
    val context = LocalContext.current
    // Loads the stored chats once when the screen enters composition, before the lookup below can
    // find the open one.
    LaunchedEffect(Unit) { Chats.load(context) }
    // The open chat is restored only if its id matches open and it belongs to this cluster;
    // otherwise the screen starts with no conversation. remember has no key, so a later change of
    // open does not replace this value.
    val currentState = remember { mutableStateOf(Chats.all.firstOrNull { it.id == open && it.pool?.id == c.id }) }
    var current by currentState
    val questionState = remember { mutableStateOf("") }
    var question by questionState
    val answerState = remember { mutableStateOf<String?>(null) }
    val answer by answerState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val failedState = remember { mutableStateOf<String?>(null) }
    val failed by failedState
    var proofOf by remember { mutableStateOf<Said?>(null) }
    // Holds the connection of the request now streaming. The request sets it, the stop button
    // takes it out and disconnects it, and the send function clears it when done.
    val stop = remember { AtomicReference<HttpURLConnection?>(null) }
    val list = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    val said = current?.said ?: emptyList()
    val signedIn = Account.signedIn(context)
    // Re-runs on each new turn and on each streamed piece, because answer grows. With 3 turns and
    // an answer streaming, it scrolls to index 3, the answer item.
    LaunchedEffect(said.size, answer) { if (said.isNotEmpty() || answer != null) list.animateScrollToItem(said.size + if (answer != null) 1 else 0) }

    // An open proof takes the whole screen.
    proofOf?.let { self -> ProofScreen(self) { proofOf = null }; return }

    Column(Modifier.fillMaxSize().background(Ink.bg).imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Round(Glyph.Back, onBack, contentDescription = "Back")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(c.model, style = Type.strong(18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${c.name.uppercase()} · ${credits(c.pricePerMillion)} CR / M TOKENS", style = Type.eyebrow(Ink.text3, 10.sp, 0.14f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A new chat is ignored while a request runs, so the streaming answer cannot land in a
            // cleared screen.
            Round(Glyph.Plus, { if (!busy) { current = null; onOpened(null) } }, contentDescription = "New chat")
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))

        Box(Modifier.weight(1f)) {
            when {
                // Branch order matters: signed-out users see the sign-in prompt even if a
                // conversation was restored.
                !signedIn -> {
                    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                        Text("Sign in to ask the global network", style = Type.title(24.sp))
                        Spacer(Modifier.height(8.dp))
                        Text("Its answers are paid for with credits, and credits live on an account. Your home stays free.", style = Type.body(15.sp, Ink.text3))
                        Spacer(Modifier.height(20.dp))
                        Primary("Sign in", onSignIn)
                    }
                }
                // An empty string in answer counts as present, so the empty-chat message
                // disappears as soon as a send starts.
                said.isEmpty() && answer == null -> {
                    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Centered("Ask ${c.name}.", Type.title(26.sp))
                        Spacer(Modifier.height(8.dp))
                        Centered("Answered by other people's devices. Syravex's own server sees the question to run it; the devices see only numbers.", Type.body(15.sp, Ink.text3))
                    }
                }
                else -> {
                    LazyColumn(state = list, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        items(said) { s ->
                            when (s.role) {
                                "user" -> Box(Modifier.fillMaxWidth().wrapContentWidth(Alignment.End).widthIn(max = 300.dp).clip(bubble).background(Ink.surface).border(1.dp, Ink.lineSoft, bubble).padding(horizontal = 16.dp, vertical = 11.dp)) {
                                    // The user bubble shows what the question was charged, once
                                    // the done line has set charged on it.
                                    val paid = s.charged?.let { " · ${credits(it)} CR" }.orEmpty()
                                    Text(s.text + paid, style = Type.body(15.sp))
                                }
                                "system" -> Column(verticalArrangement = Arrangement.Center) {
                                    Text(s.text, style = Type.eyebrow(Ink.text3, 11.sp, 0.12f), textAlign = TextAlign.Center)
                                    // A receipt is shown only when the system run names a model.
                                    // It counts as free when nothing was charged, and tapping it
                                    // opens this turn's proof.
                                    s.system?.takeIf { it.model.isNotBlank() }
                                        ?.let { Receipt(it, s.charged == null) { proofOf = s }.also { Spacer(Modifier.height(6.dp)) } }
                                }
                                else -> Column(Modifier.fillMaxWidth()) {
                                    MarkedText(s.text)
                                    // The priority flag picks the wording of the queue label,
                                    // shown only when the answer records a model.
                                    val model = s.model.titled()
                                    if (model.isNotBlank()) {
                                        Spacer(Modifier.height(12.dp))
                                        EyebrowLabel(
                                            if (s.priority) "taken to the front · $model" else "in line · $model"
                                        )
                                    }
                                    s.mechanism?.takeIf { it.model.isNotBlank() }?.let {
                                        Spacer(Modifier.height(if (model.isNotBlank()) 4.dp else 12.dp))
                                        Receipt(it, free = s.charged == null) { proofOf = s }
                                    }
                                }
                            }
                        }
                        // The answer still streaming is a separate item after the saved turns,
                        // labelled with the cluster's model, until it is saved as a turn.
                        if (answer != null) item {
                            MarkedText(answer.orEmpty())
                            val model = c.model.titled()
                            if (model.isNotBlank()) {
                                Spacer(Modifier.height(12.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Dot(size = 6.dp)
                                    Spacer(Modifier.width(12.dp))
                                    EyebrowLabel(model)
                                }
                            }
                        }
                        // The failure panel is an extra last item and stays until the next send
                        // clears failed.
                        failed?.let { item { Panel {
                            EyebrowLabel("DID NOT RUN", color = Ink.crit)
                            Spacer(Modifier.height(6.dp))
                            Text(it, style = Type.body(15.sp))
                            Spacer(Modifier.height(8.dp))
                            Text("Nothing was held. Recharge to ask again.", style = Type.body(14.sp, Ink.text3))
                            Spacer(Modifier.height(10.dp))
                            Primary("Recharge", onWallet, modifier = Modifier.fillMaxWidth())
                        } } }
                    }
                }
            }
        }

        // The state holders themselves are passed, not their values, so poolChatScreenSend can write the
        // chat, question, answer, busy and failure state.
        if (signedIn) AskBar(
            value = question,
            onValue = { question = it },
            onSend = { poolChatScreenSend(signedIn, haptic, c, onOpened, scope, busyState, currentState, questionState, answerState, failedState, stop, context, question) },
            onVoice = {},
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 12.dp),
            busy = busy,
            onStop = { stop.getAndSet(null)?.disconnect() }
        )
    }
}

// Adds the question to the conversation, fetches the answer on the IO dispatcher
// and appends it to the conversation once the request is done.
private fun poolChatScreenSend(
    signedIn: Boolean,
    hapticFeedback: HapticFeedback,
    cluster: PoolCluster,
    onOpenChat: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    conv: MutableState<Conversation?>,
    question: MutableState<String>,
    answer: MutableState<String?>,
    failed: MutableState<String?>,
    inFlight: AtomicReference<HttpURLConnection?>,
    context: Context,
    q: String,
) {
    // Does nothing for a blank question, while a request runs, or when signed out. The busy check
    // keeps two requests from sharing one inFlight slot and one answer buffer.
    if (q.isBlank() || busy.value || !signedIn) return
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    // A new conversation takes the current time in base 36 as its id and the first 48 characters
    // of the trimmed question as its title.
    val now = System.currentTimeMillis()
    val base = conv.value
        ?: Conversation(now.toString(36), q.trim().take(48), now, emptyList(), cluster)
    // The user turn is saved and reported through onOpenChat before any network call, so the
    // question stays in the chat list even if the request fails.
    val afterUser = base.copy(updated = now, said = base.said + Said("user", q.trim()))
    conv.value = afterUser
    Chats.put(afterUser)
    onOpenChat(afterUser.id)

    question.value = ""
    // Set to "" rather than null, so the answer item and the scroll appear at once, before the
    // first piece arrives.
    answer.value = ""
    failed.value = null
    busy.value = true

    // Launched in the screen's composition scope. Only the request runs on IO, and the checks
    // below run back on the launching context.
    scope.launch {
        withContext(Dispatchers.IO) {
            poolChatScreenSendRequest(context, cluster, afterUser, inFlight, answer, conv, failed)
        }
        // When the done line already wrote the conversation, its last turn is the assistant's and
        // this step is skipped. It runs only when text arrived without a done line; after a stop,
        // for example, the partial answer is saved without a charge.
        if (conv.value?.said?.lastOrNull()?.role == "user" && !answer.value.isNullOrBlank()) {
            val done = afterUser.copy(said = afterUser.said + Said("assistant", answer.value!!.trim()))
            conv.value = done
            Chats.put(done)
        }
        // Cleanup runs on every outcome, so the stop button, the streaming item and the busy state
        // all reset together.
        inFlight.set(null)
        answer.value = null
        busy.value = false
    }
}

/**
 * Asks the pool through the centre (POST /pool/ask, one JSON object a line): each piece is added
 * to answer, the connection is published in inFlight so stop can cut it, and the done line ends
 * the conversation on the answer with what it was charged, its receipts and its proof. A refusal,
 * such as credits that do not cover it, goes to failed; a stop does not.
 */
fun poolChatScreenSendRequest(
    context: Context,
    cluster: PoolCluster,
    asked: Conversation,
    inFlight: AtomicReference<HttpURLConnection?>,
    answer: MutableState<String?>,
    conv: MutableState<Conversation?>,
    failed: MutableState<String?>,
) {
    // Sends the cluster id and every turn of the conversation, including the question just added,
    // as role and text pairs.
    val body = JSONObject().put("cluster", cluster.id).put("messages", JSONArray(asked.said.map {
        JSONObject().put("role", it.role).put("text", it.text)
    }))
    // Records whether the connection was ever put in inFlight; the failure handler reads it to
    // tell a stop from an error.
    var published = false
    runCatching {
        // Account.authed passes a token to the block, which is sent as a bearer token.
        Account.authed(context) { token ->
            val connection = URL(Account.API + "/pool/ask").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode sends the request and waits for the status before any
            // streaming.
            val status = connection.responseCode
            // A status of 400 or above throws before the connection is published. The message is
            // the "error" field of the error body; a body that is not JSON, or lacks that field or
            // leaves it empty, gives "The centre said no (402)." for status 402.
            if (status >= 400) {
                val text = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                throw Account.Refused(status, runCatching { JSONObject(text).optString("error") }.getOrNull()
                    ?.ifEmpty { null } ?: "The centre said no ($status).")
            }
            // The connection is published only after a good status, so stop can cut only a
            // streaming answer.
            inFlight.set(connection)
            published = true
            connection.inputStream.bufferedReader().useLines { lines ->
                for (line in lines.filter { it.isNotBlank() }.map(::JSONObject)) when {
                    // Pieces are appended in order: "Hel" then "lo" gives "Hello".
                    line.has("piece") -> answer.value = answer.value.orEmpty() + line.getString("piece")
                    // An error line sets failed but does not stop reading later lines.
                    line.has("error") -> failed.value = line.getString("error")
                    line.has("done") -> {
                        val d = line.getJSONObject("done")
                        // isNull is true for a JSON null and for a missing key. Either way charged
                        // stays null, which the chat screen shows as a free answer.
                        val charged = if (d.isNull("charged")) null else d.getDouble("charged")
                        // Builds a run record from a nested object's model name, or null when the
                        // done object has no such key.
                        val run = { k: String -> d.optJSONObject(k)?.let { Said.Run(it.optString("model")) } }
                        val question = asked.said.last().copy(charged = charged)
                        // The asked question is replaced by a copy carrying charged, and the
                        // trimmed answer is added with its credits (0.0 when absent), proof,
                        // model, priority and runs. Because this ends the conversation on the
                        // assistant turn, the send function's own append is skipped.
                        val done = asked.copy(updated = System.currentTimeMillis(), said = asked.said.dropLast(1) + question +
                            Said("assistant", answer.value.orEmpty().trim(), credits = d.optDouble("credits", 0.0),
                                proof = d.optJSONObject("proof")?.toString(), charged = charged, system = run("system"),
                                model = d.optString("model"), priority = d.optBoolean("priority"), mechanism = run("mechanism")))
                        conv.value = done
                        Chats.put(done)
                    }
                }
            }
        }
    }.onFailure {
        // A stop takes the published connection out of inFlight; what it cuts is no failure.
        if (!published || inFlight.get() != null) {
            // Network errors get a fixed hint; any other exception shows its own message, which
            // may be null.
            failed.value = if (it is IOException) "The centre did not answer. Check the internet and try again." else it.message
        }
    }
}

/** A model name as a label: "qwen-2.5-7b" gives "Qwen 2.5 7B". */
fun String.titled(): String = split('-', '_', ' ').filter { it.isNotEmpty() }
    .joinToString(" ") { w -> if (w.first().isDigit()) w.uppercase() else w.replaceFirstChar { it.uppercase() } }

/**
 * Parses the proof once per proof string. When it is missing or not valid JSON, onBack is called
 * straight away and nothing is drawn. The steps are the server head, one per stage, then the
 * server again.
 */
@Composable
fun ProofScreen(s: Said, onBack: () -> Unit) {
    val proof = remember(s.proof) { s.proof?.let { runCatching { JSONObject(it) }.getOrNull() } }
    if (proof == null) { onBack(); return }
    // Without stages, the walk shows only the two server steps and the cost line counts 0 devices.
    val stages = proof.optJSONArray("stages") ?: JSONArray()
    // The pipeline in order: the head of the cluster first, then each stage.
    val steps = buildList {
        // The third value marks a server step, which gets a gold dot and the "HEAD" tag instead of
        // a check.
        add(Triple("Syravex's server", "FIRST LAYERS · IT READS YOUR WORDS", true))
        for (i in 0 until stages.length()) {
            val st = stages.getJSONObject(i)
            add(Triple(
                "Device ${st.optString("device").take(4)}…",
                "LAYERS ${st.optInt("first") + 1}–${st.optInt("last")} · PART ${i + 1} OF ${stages.length()}",
                false,
            ))
        }
        add(Triple("Syravex's server", "THE LAST STEP · THE WORDS YOU READ", true))
    }

    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Round(Glyph.Back, onBack, contentDescription = "Back")
        Spacer(Modifier.height(14.dp))
        Text("✓ CHECKED", style = Type.eyebrow(Ink.good, 11.sp, 0.2f))
        Spacer(Modifier.height(14.dp))
        Text("How this answer\nwas made", style = Type.title(34.sp))
        Spacer(Modifier.height(28.dp))

        // The walk, top to bottom — a line down the left running through every
        // step.
        steps.forEachIndexed { i, (who, what, head) ->
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.width(26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.padding(top = 3.dp).size(14.dp).clip(CircleShape)
                        .background(if (head) Ink.gold else Ink.accent))
                    // The connector line is drawn under every dot except the last.
                    if (i < steps.lastIndex) {
                        Box(Modifier.width(2.dp).height(34.dp).background(Ink.line))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f).padding(bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(who, style = Type.body(16.sp, Ink.text1))
                    Text(what, style = Type.eyebrow(Ink.text3, 11.sp, 0.04f))
                }
                Text(if (head) "HEAD" else "✓", Modifier.padding(top = 2.dp),
                    style = Type.eyebrow(Ink.good, 11.sp, 0.04f))
            }
        }
        Spacer(Modifier.height(16.dp))

        // What proved it, and what it cost.
        Card(border = Ink.good.copy(alpha = 0.3f), padding = 18.dp) {
            // The checked-pieces line appears only when framesChecked is true. Plan version and
            // ring read as 0 when their keys are absent.
            if (proof.optBoolean("framesChecked")) {
                Text("✓ every piece checked by the next device", style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            }
            Text("✓ the plan the cluster key signed · #${proof.optLong("planVersion")}",
                style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            Text("✓ ring ${proof.optInt("ring")} of the cluster",
                style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            // The cost block appears only when the answer carries credits above zero, taken from
            // the done line's credits field.
            if (s.credits > 0) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("It cost you", style = Type.body(15.sp, Ink.text1))
                        // The device count is the number of stages in the proof.
                        Text("SHARED BY THE ${stages.length()} DEVICES",
                            style = Type.eyebrow(Ink.text3, 11.sp, 0.04f))
                    }
                    Text("${credits(s.credits)} cr", style = Type.title(22.sp))
                }
            }
        }
    }
}
