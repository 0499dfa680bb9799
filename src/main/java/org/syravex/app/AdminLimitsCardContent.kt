/*
 * Shows a header with the number of map entries, then one row per entry with an avatar, the name,
 * a department line and a button that passes that entry's key to onPerson.
 */
package org.syravex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.AdminLimitsCardContent(
    reached: Map<String, Person>,
    home: Home,
    onPerson: (String) -> Unit,
) {
    Eyebrow("Out of tokens · ${reached.size}", size = 10f)
    // Rows follow the map's iteration order; an empty map leaves only a header reading 0.
    reached.forEach { (key, person) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(initials(home.nameOf(key)), Ink.gold)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the name leftover width, so the button keeps its size.
            Column(Modifier.weight(1f)) {
                Text(home.nameOf(key), style = Type.body(15.sp, Ink.text1),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank department shows the fallback text.
                Mono(person.department.ifBlank { "limit reached" }, Ink.text3, 13)
            }
            // Each button reports its own row's key.
            Small("Give", { onPerson(key) }, primary = true)
        }
    }
}
