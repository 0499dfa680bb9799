/*
 * Draws the card for the administrator's key on this phone: a fingerprint-approval row, this
 * phone's name and a tappable row toward its settings. The phones flag picks the subtitle, home
 * supplies the name, and onPage goes to the last row's click handler.
 */
package org.syravex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AdminMoreScreenCardContent(
    private val onPage: (String) -> Unit,
    private val phones: Boolean,
    private val home: Home,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Eyebrow("The administrator's key on this phone", bottom = 10.dp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Approve with the fingerprint", style = Type.body(15.sp, Ink.text1))
                // With phones true the subtitle lists everyday changes; with false it says the
                // feature is turned on elsewhere.
                Text(
                    if (phones) "Everyday changes: tokens, a department." else "Turned on in Syravex Key, on a computer.",
                    style = Type.body(12.sp, Ink.text3),
                )
            }
            Toggle(phones, onToggle = {}, width = 52.dp, height = 30.dp, label = "Approve with the fingerprint")
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("This phone", Modifier.weight(1f), style = Type.body(15.sp, Ink.text1))
            // A null self or null name shows empty text.
            Text(home.self?.name.orEmpty(), style = Type.mono(12.sp, Ink.text2))
        }
        Row(
            Modifier
                .fillMaxWidth()
                .tap(onClick = remember(onPage) { AdminMoreMeClick(onPage) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("This phone's settings", Modifier.weight(1f), style = Type.body(15.sp, Ink.text1))
            Text("›", style = Type.body(16.sp, Ink.text3))
        }
    }
}
