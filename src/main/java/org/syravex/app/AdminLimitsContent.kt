package org.syravex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The reserve card's own content: the reserve as a share of the cluster when a percent is known,
// otherwise in tokens, followed by the tokens left to give.
internal class AdminLimitsContent internal constructor(private val percent: Int?, private val home: Home) {
    @Composable
    fun ColumnScope.Invoke() {
        Eyebrow("My reserve", Ink.gold, size = 10.0f)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text(text = percent?.let { "$it %" } ?: count(home.reserve), style = Type.display(40.sp))
            // Tests percent the same way as the headline, so this label always matches the figure
            // shown.
            Mono(if (percent != null) "of the cluster" else "tokens", Ink.text3, size = 10)
        }
        if (percent != null) {
            // The two shares sum to 1, so a percent of 30 gives 0.3 gold and 0.7 raised across the
            // bar.
            PartsBar(parts = listOf(percent / 100.0f to Ink.gold, (100 - percent) / 100.0f to Ink.raised), height = 6.dp)
        }
        // Stays in tokens even when the headline shows a percent.
        Mono("${count(home.reserve)} tokens to give", Ink.text3, size = 11)
    }
}
