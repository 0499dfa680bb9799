package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

/**
 * Asks the home server about the conversation, with the system message for the
 * current language first.
 */
private fun sendToHome(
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
