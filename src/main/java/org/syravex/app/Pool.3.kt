package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    if (q.isBlank() || busy.value || !signedIn) return
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    val now = System.currentTimeMillis()
    // A new conversation takes a base-36 timestamp as id and the first 48 characters of the
    // trimmed question as title.
    val base = conv.value
        ?: Conversation(now.toString(36), q.trim().take(48), now, emptyList(), cluster)
    val afterUser = base.copy(updated = now, said = base.said + Said("user", q.trim()))
    conv.value = afterUser
    // Storing before the request keeps the question if the request fails.
    Chats.put(afterUser)
    onOpenChat(afterUser.id)

    question.value = ""
    answer.value = ""
    failed.value = null
    busy.value = true

    scope.launch {
        withContext(Dispatchers.IO) {
            poolChatScreenSendRequest(context, cluster, afterUser, inFlight, answer, conv, failed)
        }
        // Append only when the request produced a non-blank answer and the conversation still ends
        // on the user's turn. The result is built from afterUser, so it replaces anything written
        // to conv meanwhile.
        if (conv.value?.said?.lastOrNull()?.role == "user" && !answer.value.isNullOrBlank()) {
            val done = afterUser.copy(said = afterUser.said + Said("assistant", answer.value!!.trim()))
            conv.value = done
            Chats.put(done)
        }
        // Cleared after every request so the next send is accepted.
        inFlight.set(null)
        answer.value = null
        busy.value = false
    }
}
