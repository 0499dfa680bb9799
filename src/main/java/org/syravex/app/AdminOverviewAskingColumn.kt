/*
 * Shows a "People asking" label over a large number: the asking count when given, otherwise the
 * number of entries in people.
 */
package org.syravex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AdminOverviewAskingColumn(
    asking: Int?,
    people: Map<String, Person>,
) {
    Eyebrow("People asking", size = 10f)
    Text(
        asking?.toString() ?: people.size.toString(),
        style = Type.title(26.sp)
    )
}
