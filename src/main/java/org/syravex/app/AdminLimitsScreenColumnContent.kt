/*
 * Renders one row per department showing how much of today's usage its members consumed, either as
 * a percentage meter against a cap or as a raw count. People are grouped by department, with blank
 * departments folded into "No department", and each member's usage is read from used by their map
 * key.
 */
package org.syravex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdminLimitsScreenColumnContent(
    people: Map<String, Person>,
    policy: JSONObject?,
    home: Home,
    used: JSONObject?,
) {
    Eyebrow("By department · used", size = 10f)
    // toSortedMap orders the departments by name, so the rows always appear in alphabetical order.
    val depts = people.entries.groupBy { it.value.department.ifBlank { "No department" } }.toSortedMap()
    // Members absent from used, or a null used, count as zero; takeIf drops caps of zero or below,
    // so the division never divides by zero, and with no positive cap the row shows a plain count.
    depts.forEach { (dept, members) ->
        val usedToday = members.sumOf { used?.optLong(it.key) ?: 0L }
        // Per-department cap, falling back to the general daily cap
        val cap = policy?.optJSONObject("departments")?.optLong(dept)?.takeIf { it > 0 }
            ?: policy?.optLong("daily")?.takeIf { it > 0 }
        // Share of the combined cap of all members; none when earning
        val fraction = if (cap != null && !home.earn) usedToday.toFloat() / (cap * members.size) else null
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dept,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Type.body(14.sp, Ink.text1),
            )
            if (fraction != null) Meter(fraction, width = 90.dp)
            // With a cap of 1000, three members and 1500 used, fraction is 0.5 and the label reads
            // "50 %"; toInt truncates, and values over 100 are not capped here.
            Mono(
                if (fraction != null) "${(fraction * 100).toInt()} %" else count(usedToday),
                Ink.text2,
                size = 11,
            )
        }
    }
}
