/*
 * Draws one conversation as a clickable list row: title and a one-line preview of its newest
 * message on the left, the result of ago on its updated value on the right, and a thin divider
 * below. Tapping anywhere in the row passes the conversation id to onOpen.
 */
package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.HistoryItem(c: Conversation, onOpen: (String) -> Unit) {
    // lastOrNull keeps a conversation with no messages from throwing; its preview then shows an
    // empty string.
    val last = c.said.lastOrNull()
    Column(
        Modifier.fillMaxWidth().clickable { onOpen(c.id) },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.padding(vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f) gives this column whatever width the spacer and time label leave, so long
            // text is cut to one line rather than pushing the time out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                Text(
                    c.title, maxLines = 1, style = Type.strong(17.sp)
                )
                // Preview of the last message, flattened to a single line
                Text((last?.text ?: "").replace('\n', ' '), maxLines = 1, style = Type.body(14.sp, Ink.text3))
            }
            Spacer(Modifier.width(12.dp))
            Text(ago(c.updated), style = Type.eyebrow(Ink.text3, 11.sp, 0.02f))
        }
        // A one-dp divider, stacked under the padded row by the outer column.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}
