package org.syravex.app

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A conversation not yet saved: it is put in Chats with its first question. */
private fun fresh(): Conversation = System.currentTimeMillis().let { Conversation(it.toString(36), "", it, emptyList()) }

/** The home's chat: the conversation [open] (or a new one), its answer streamed as it comes. */
@Composable
fun ChatScreen(
    home: Home?, open: String?, careful: Boolean, onHistory: () -> Unit, onVoice: () -> Unit,
    onModels: () -> Unit, onOpened: (String?) -> Unit, onAnswered: (Float) -> Unit,
) {
    val context = LocalContext.current
    val current = remember { Chats.load(context); mutableStateOf(Chats.all.firstOrNull { it.id == open } ?: fresh()) }
    var question by remember { mutableStateOf("") }
    // Null while no answer is coming; the text so far while one is.
    val answer = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val stop = remember { AtomicReference<HttpURLConnection?>(null) }
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val busy = answer.value != null
    DisposableEffect(busy) { CatWorld.thinking = busy; onDispose { CatWorld.thinking = false } }

    fun send(q: String, base: Conversation = current.value) {
        if (q.isBlank() || answer.value != null) return
        val now = System.currentTimeMillis()
        val asked = base.copy(title = base.title.ifEmpty { q.trim().take(48) }, updated = now, said = base.said + Said("user", q.trim()))
        current.value = asked
        // Stored before the answer, so the question stays if it fails.
        Chats.put(asked)
        onOpened(asked.id)
        question = ""; answer.value = ""; failed.value = null
        scope.launch {
            withContext(Dispatchers.IO) { sendToHome(context, asked, careful, stop, answer, onAnswered, failed, current) }
            stop.set(null); answer.value = null
        }
    }
    // A question asked on Home or said aloud waits in Asking; it starts a new conversation.
    LaunchedEffect(Asking.pending) { if (Asking.now) { Asking.now = false; send(Asking.pending, fresh()) } }

    val said = current.value.said
    LaunchedEffect(said.size, answer.value) { if (said.isNotEmpty()) list.animateScrollToItem(said.size - 1 + if (busy) 1 else 0) }

    Column(Modifier.fillMaxSize().background(Ink.bg)) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).tap(onClick = onModels), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(home?.model ?: "No brain yet", style = Type.strong(18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (careful) "YOUR HOME · CAREFUL" else "YOUR HOME", style = Type.eyebrow(Ink.text3, 10.sp, 0.14f))
            }
            Round(Glyph.NavChat, onHistory, contentDescription = "History")
            Spacer(Modifier.width(8.dp))
            Round(Glyph.Plus, { if (!busy) { current.value = fresh(); onOpened(null) } }, contentDescription = "New chat")
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))

        Box(Modifier.weight(1f)) {
            if (said.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Centered("Ask your home.", Type.title(26.sp))
                    Spacer(Modifier.height(8.dp))
                    Centered("Answered by your own devices. The question stays with them.", Type.body(15.sp, Ink.text3))
                }
            } else {
                LazyColumn(state = list, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                    items(said) { s ->
                        if (s.role == "user") {
                            Box(Modifier.fillMaxWidth().wrapContentWidth(Alignment.End).widthIn(max = 300.dp).clip(bubble).background(Ink.surface).border(1.dp, Ink.lineSoft, bubble).padding(horizontal = 16.dp, vertical = 11.dp)) {
                                Text(s.text, style = Type.body(15.sp))
                            }
                        } else Column(Modifier.fillMaxWidth()) {
                            MarkedText(s.text)
                            Spacer(Modifier.height(12.dp))
                            // How long it took, and with careful answers how many of the tries agreed.
                            EyebrowLabel("%.1f s".format(s.seconds) + if (s.paths > 1) " · ${s.agreed} of ${s.paths} agree" else "")
                        }
                    }
                    answer.value?.let { a -> item {
                        MarkedText(a)
                        Spacer(Modifier.height(12.dp))
                        Dot(size = 6.dp)
                    } }
                    failed.value?.let { item { Text(it, style = Type.body(15.sp, Ink.bad)) } }
                }
            }
        }

        AskBar(
            value = question,
            onValue = { question = it },
            onSend = { send(question) },
            onVoice = onVoice,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 12.dp),
            busy = busy,
            onStop = { stop.getAndSet(null)?.disconnect() },
        )
    }
}

/** The conversations, newest first under the day they were last spoken in. */
@Composable
fun HistoryScreen(onOpen: (String) -> Unit, onNew: () -> Unit) {
    val context = LocalContext.current
    remember { Chats.load(context) }
    val days = Chats.all.groupBy { day(it.updated) }
    Column(Modifier.fillMaxSize().background(Ink.bg)) {
        Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("History", Modifier.weight(1f), style = Type.display(44.sp))
            Round(Glyph.Plus, onNew, contentDescription = "New chat")
        }
        if (days.isEmpty()) Text("Nothing asked yet.", Modifier.padding(24.dp), style = Type.body(15.sp, Ink.text3))
        LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)) {
            days.forEach { (label, chats) ->
                item { HistoryEyebrow(label)(this) }
                items(chats, key = { it.id }) { HistoryItem(it, onOpen) }
            }
        }
    }
}

/** The label of the day [ms] falls in: today, yesterday, this week or earlier. */
private fun day(ms: Long): String {
    val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    return when {
        ms >= today -> "Today"
        ms >= today - 86_400_000 -> "Yesterday"
        ms >= today - 6 * 86_400_000 -> "This week"
        else -> "Earlier"
    }
}
