/*
 * Builds the cluster screen in Compose: a title, a ring with the device count and total memory at
 * its centre, and a panel listing each member with a status dot, its name, platform, memory and
 * online state. ClusterScreen reads everything from one nullable ClusterView and treats null as a
 * cluster with no members. All byte counts go through formatGigabytes.
 */
package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import syravex.design.SyravexTokens

/**
 * Divides by 1024³ and keeps one decimal, so 1,610,612,736 bytes gives "1.5 GB". The default
 * locale sets the decimal separator, so it may be a comma.
 */
internal fun formatGigabytes(bytes: Long): String =
    "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))

/** Screen title with optional trailing content. */
@Composable
private fun Title(text: String, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = palette.text1, fontSize = SyravexTokens.FontSize.heading3, fontWeight = FontWeight.SemiBold)
        trailing()
    }
}

@Composable
fun ClusterScreen(cluster: ClusterView?) {
    val members = cluster?.members ?: emptyList()
    // An empty name becomes null, so it falls back to "Cluster" the same way a null cluster or a
    // null name does.
    val title = cluster?.name?.ifEmpty { null } ?: "Cluster"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Title(title)

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Ring(members, size = 240.dp) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(members.size.toString(), color = palette.text1, fontSize = SyravexTokens.FontSize.heading1, fontWeight = FontWeight.Light)
                    Text("devices", color = palette.text2, fontSize = SyravexTokens.FontSize.caption)
                    // For no members the sum is 0, which shows as "0.0 GB".
                    val mem = members.sumOf { it.memoryBytes }
                    Text("${formatGigabytes(mem)} of memory", color = palette.text3, fontSize = SyravexTokens.FontSize.micro)
                }
            }
        }

        Panel {
            // The empty message and the loop share one Panel. With no members the loop draws
            // nothing, so only the message shows.
            if (members.isEmpty()) {
                Text("No devices yet.", color = palette.text2, fontSize = SyravexTokens.FontSize.base)
            }
            for (m in members) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Online members get the good status colour, and offline ones get the muted
                    // text3 colour.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (m.online) SyravexTokens.Status.good else palette.text3))
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text column all the row width left after the dot and
                    // the spacer.
                    Column(Modifier.weight(1f)) {
                        // The if-expression is the right operand of the plus. It appends the
                        // suffix only for the member marked self.
                        Text(m.name + if (m.self) " · this phone" else "", color = palette.text1, fontSize = SyravexTokens.FontSize.base)
                        Text("${m.platform} · ${formatGigabytes(m.memoryBytes)} · ${if (m.online) "online" else "offline"}",
                            color = palette.text3, fontSize = SyravexTokens.FontSize.small)
                    }
                }
            }
        }
    }
}
