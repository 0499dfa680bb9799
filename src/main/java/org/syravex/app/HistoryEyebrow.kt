/*
 * Wraps a history section label as composable lazy-list item content, so one instance can stand
 * wherever an item lambda taking LazyItemScope is expected.
 */
package org.syravex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The label above a section of the history. */
internal class HistoryEyebrow(private val text: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Eyebrow(text, modifier = Modifier.padding(top = 10.dp, bottom = 8.dp), size = 10f)
    }
}
