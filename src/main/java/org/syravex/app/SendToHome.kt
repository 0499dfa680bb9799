package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Asks the home server about the conversation, with the system message for the
 * current language first. It blocks until the answer ends: call it off the main thread.
 */
internal fun sendToHome(
    context: Context,
    conversation: Conversation,
    careful: Boolean,
    stop: AtomicReference<HttpURLConnection?>,
    answer: MutableState<String?>,
    answered: (Float) -> Unit,
    failed: MutableState<String?>,
    current: MutableState<Conversation>,
) {
    // When Languages.system gives null, listOfNotNull drops it and only the conversation's
    // messages are sent; otherwise the system message always comes before them.
    askHome(
        messages = listOfNotNull(Languages.system(context)) + conversation.said,
        careful = careful,
        cancelled = stop,
        phrase = appendAnswer(answer),
        ready = finishAnswer(answered, conversation, answer, failed, current),
        failed = showFailure(failed),
    )
}

/**
 * Asks the home model with the whole conversation over the Ask stream: the last user turn is the
 * prompt, every message goes as a turn, and careful asks for three answers and their majority.
 * The connection is published to [cancelled] so a stop can cut it, which ends as a finished answer.
 */
fun askHome(
    messages: List<Said>,
    careful: Boolean,
    cancelled: AtomicReference<HttpURLConnection?>,
    phrase: (String) -> Unit,
    ready: (Answered) -> Unit,
    failed: (String) -> Unit,
) {
    val request = ProtoWriter().string(1, messages.lastOrNull { it.role == "user" }?.text.orEmpty())
        .uint(2, answerLimit).uint(3, if (careful) 1 else 0)
    for (m in messages) request.message(6, ProtoWriter().string(1, m.role).string(2, m.text).toByteArray())
    val tokens = Ref.IntRef(); val ttft = Ref.FloatRef(); val tpot = Ref.FloatRef()
    val paths = Ref.IntRef(); val agreed = Ref.IntRef()
    val error = stream("Ask", request.toByteArray(), cancelled) { m ->
        m.forEach { f, v ->
            when (f) {
                1 -> phrase(v.string)
                2 -> v.inner?.forEach(AskHomeFieldHandler(tokens, ttft, tpot, paths, agreed))
            }
        }
    }
    if (error != null) failed(error)
    else ready(Answered(tokens.element, ttft.element, tpot.element, paths.element, agreed.element))
}

/** Each streamed piece is added to the answer shown. */
fun appendAnswer(answer: MutableState<String?>): (String) -> Unit = { answer.value = (answer.value ?: "") + it }

/**
 * A finished answer joins the conversation with its seconds (first token plus each further one),
 * paths and agreed, is stored in Chats and reported; a blank answer (stopped before any text) is
 * not kept.
 */
fun finishAnswer(
    answered: (Float) -> Unit,
    conversation: Conversation,
    answer: MutableState<String?>,
    failed: MutableState<String?>,
    current: MutableState<Conversation>,
): (Answered) -> Unit = { a ->
    val text = answer.value.orEmpty().trim()
    if (text.isNotEmpty()) {
        val seconds = (a.ttftMs + a.tokens * a.tpotMs) / 1000f
        val done = conversation.copy(updated = System.currentTimeMillis(),
            said = conversation.said + Said("assistant", text, seconds, a.paths, a.agreed))
        current.value = done
        Chats.put(done)
        answered(seconds)
    }
    failed.value = null
    answer.value = null
}

/** A failed ask shows why. */
fun showFailure(failed: MutableState<String?>): (String) -> Unit = { failed.value = it }
