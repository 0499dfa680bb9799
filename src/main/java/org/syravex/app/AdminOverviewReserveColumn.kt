/*
 * Shows a gold "Reserve" label over a large figure: the percent with a " %" suffix when given,
 * otherwise home.reserve formatted by count.
 */
package org.syravex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AdminOverviewReserveColumn(
    percent: Int?,
    home: Home,
) {
    Eyebrow("Reserve", color = Ink.gold, size = 10f)
    Text(
        percent?.let { "$it %" } ?: count(home.reserve),
        style = Type.title(26.sp)
    )
}
