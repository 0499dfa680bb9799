package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicReference

// The chat screen of one pool: it loads the chats, keeps the question, answer and busy
// state, and lays out the header, the conversation and the ask bar, or the proof view
// when one is open.
@Composable
fun PoolChatScreen(c: PoolCluster, open: String?, onBack: () -> Unit, onSignIn: () -> Unit, onWallet: () -> Unit, onOpened: (String?) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { Chats.load(context) }
    // The initial value is chosen once, from whatever Chats.all holds at first composition. A chat
    // is opened only if both its id matches open and its pool id matches this pool; otherwise the
    // screen starts as a new chat.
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
    // Holds the connection of the request in flight. Stopping takes it out with getAndSet(null),
    // so a second stop press finds null and does nothing.
    val stop = remember { AtomicReference<java.net.HttpURLConnection?>(null) }
    val list = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    val said = current?.said ?: emptyList()
    val signedIn = Account.signedIn(context)
    // Reruns whenever a message is added or the answer text changes. The target index is
    // said.size, plus one while an answer is shown, so with three messages and an answer it
    // scrolls to index 4.
    LaunchedEffect(said.size, answer) { if (said.isNotEmpty() || answer != null) list.animateScrollToItem(said.size + if (answer != null) 1 else 0) }

    // An open proof takes the whole screen.
    proofOf?.let { self -> ProofScreen(self) { proofOf = null }; return }

    Column(Modifier.fillMaxSize().background(Ink.bg).imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Round(Glyph.Back, onBack, description = "Back")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(c.model, style = Type.strong(18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${c.name.uppercase()} · ${credits(c.pricePerMillion)} CR / M TOKENS", style = Type.eyebrow(Ink.text3, 10.sp, 0.14f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Ignored while busy. Otherwise it drops the current chat and reports null as the
            // opened id.
            Round(Glyph.Plus, { if (!busy) { current = null; onOpened(null) } }, description = "New chat")
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))

        Box(Modifier.weight(1f)) {
            when {
                // Checked first, so a signed-out user never sees a loaded conversation.
                !signedIn -> {
                    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                        Text("Sign in to ask the global network", style = Type.title(24.sp))
                        Spacer(Modifier.height(8.dp))
                        Text("Its answers are paid for with credits, and credits live on an account. Your home stays free.", style = Type.body(15.sp, Ink.text3))
                        Spacer(Modifier.height(20.dp))
                        Primary("Sign in", onSignIn)
                    }
                }
                // The failure panel is drawn only in the list branch below. With nothing said and
                // no answer, it does not appear.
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
                                "user" -> Box(Modifier.fillMaxWidth().wrapContentWidth(Alignment.End).widthIn(max = 300.dp).clip(shape21).background(Ink.surface).border(1.dp, Ink.lineSoft, shape21).padding(horizontal = 16.dp, vertical = 11.dp)) {
                                    // No price suffix when charged is null.
                                    val paid = s.charged?.let { " · ${credits(it)} CR" }.orEmpty()
                                    Text(s.text + paid, style = Type.body(15.sp))
                                }
                                "system" -> Column(verticalArrangement = Arrangement.Center) {
                                    Text(s.text, style = Type.eyebrow(Ink.text3, 11.sp, 0.12f), textAlign = TextAlign.Center)
                                    // A receipt is shown only for a non-blank model, and counts as
                                    // free when nothing was charged. The spacer is placed after
                                    // it.
                                    s.system?.takeIf { it.model.isNotBlank() }
                                        ?.let { Receipt(it, s.charged == null) { proofOf = s }.also { Spacer(Modifier.height(6.dp)) } }
                                }
                                else -> Column(Modifier.fillMaxWidth()) {
                                    MarkedText(s.text)
                                    // The queue label is shown only when the titled model is not
                                    // blank. Priority picks the wording.
                                    val model = s.model.titled()
                                    if (model.isNotBlank()) {
                                        Spacer(Modifier.height(12.dp))
                                        EyebrowLabel(
                                            if (s.priority) "taken to the front · $model" else "in line · $model"
                                        )
                                    }
                                    s.mechanism?.takeIf { it.model.isNotBlank() }?.let {
                                        // Uses a smaller gap when the label sits above the
                                        // receipt, and the full 12dp when the receipt follows the
                                        // text directly.
                                        Spacer(Modifier.height(if (model.isNotBlank()) 4.dp else 12.dp))
                                        Receipt(it, free = s.charged == null) { proofOf = s }
                                    }
                                }
                            }
                        }
                        // The answer is not a Said yet, so it is labelled with the pool's own
                        // model rather than a stored one.
                        if (answer != null) item {
                            MarkedText(answer.orEmpty())
                            // This open shadows the screen's open parameter and holds only the
                            // titled pool model.
                            val open = c.model.titled()
                            if (open.isNotBlank()) {
                                Spacer(Modifier.height(12.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Dot(size = 6.dp)
                                    Spacer(Modifier.width(12.dp))
                                    EyebrowLabel(open)
                                }
                            }
                        }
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

        // The state holders themselves are passed, not their values, so poolChatSend can write the
        // chat, question, answer, busy and failure state.
        if (signedIn) AskBar(
            value = question,
            onValue = { question = it },
            onSend = { poolChatSend(signedIn, haptic, c, onOpened, scope, busyState, currentState, questionState, answerState, failedState, stop, context, question) },
            onVoice = {},
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 12.dp),
            busy = busy,
            onStop = { stop.getAndSet(null)?.disconnect() }
        )
    }
}
