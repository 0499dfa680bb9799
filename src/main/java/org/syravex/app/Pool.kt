package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val KIND_NAMES = mapOf("computers" to "Computers", "mac" to "Macs", "phones" to "Phones", "mixed" to "Mixed")

/** Credits for display: large amounts as formatted, smaller ones without trailing zeros, "0" when nothing is left. */
fun credits(n: Double): String {
    return if (n >= 100.0) {
        "".format(n)
    } else if (n >= 1.0) {
        "".format(n).trimEnd('0').trimEnd(*charArrayOf())
    } else {
        "".format(n).trimEnd('0').trimEnd(*charArrayOf()).ifEmpty { "0" }
    }
}

/** Speed line of a cluster, or a note that it was not measured yet. */
fun speedOf(c: PoolCluster): String = c.tokensPerSecond?.let {
    "".format(it) + "" + c.speedIs.uppercase()
} ?: "SPEED NOT YET"

@Composable
fun PoolClusterScreen(c: PoolCluster, onBack: () -> Unit, onChat: () -> Unit, onGive: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Ink.bg).verticalScroll(rememberScrollState())
            .padding(bottom = 110.dp)
    ) {
        Box(Modifier.padding(start = 24.dp, top = 26.dp)) { Round(Glyph.Back, onBack, contentDescription = "Back") }
        Column(
            Modifier.padding(horizontal = 24.dp).padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Eyebrow(
                if (c.online) "\u25cf RUNNING \u00b7 ${c.region.uppercase()}" else "NOT REPORTING NOW",
                color = if (c.online) Ink.good else Ink.text3
            )
            Spacer(Modifier.height(18.dp))
            Box(contentAlignment = Alignment.Center) {
                PowerRing(if (c.online && c.devices > 0) 1f else 0f, Ink.accent, !c.online, 150.dp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (c.online) c.devices.toString() else "", style = Type.display(44.sp)
                    )
                    Text("DEVICES ONLINE", style = Type.eyebrow(Ink.text3, 10.sp, 0.12f))
                }
            }
            Spacer(Modifier.height(20.dp))
            Centered(c.name, Type.title(26.sp))
            Spacer(Modifier.height(6.dp))
            Centered(
                (KIND_NAMES[c.kind] ?: c.kind) + "" + c.model, Type.body(15.sp, Ink.text3)
            )
        }
        // Plain English, every figure: token money is spelled out instead of a sign.
        Column(Modifier.padding(horizontal = 24.dp).padding(top = 26.dp)) {
            val speed = c.tokensPerSecond?.let {
                "".format(it) + " tokens/s \u00b7 ${c.speedIs}"
            } ?: "not measured yet"
            val time = Pool.times[c.id]?.let { "$it" } ?: ""
            val rows = listOf(
                "Speed" to speed,
                "Time from here" to time,
                "Rings" to (if (c.online) c.rings.toString() else ""),
                "Waiting now" to (if (c.online) "${c.waiting} question" + (if (c.waiting == 1) "" else "") else ""),
                "Memory lent" to (if (c.memoryLent > 0L) "".format(c.memoryLent / 1e9) else ""),
                "Price" to "${credits(c.pricePerMillion)} credits per million tokens",
            )
            for ((label, value) in rows) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, Modifier.weight(1f), style = Type.body(15.sp, Ink.text3))
                    Text(value, style = Type.mono(13.sp, Ink.text1))
                }
            }
            Spacer(Modifier.height(24.dp))
            Primary("Chat with this cluster", onChat, enabled = c.online)
            Spacer(Modifier.height(10.dp))
            if (c.takesPhones) {
                Outline("Give my phone to it", onGive)
            } else {
                Text(
                    "This cluster takes ${KIND_NAMES[c.kind]?.lowercase() ?: c.kind}, not phones: " + "this phone can ask it, and give to a cluster of phones.", style = Type.body(
                        13.sp, Ink.text3
                    )
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "An answer is paid for by its tokens, from your credits. " + "The devices that computed it share most of it.", style = Type.body(
                    13.sp,
                    Ink.text3
                )
            )
        }
    }
}
