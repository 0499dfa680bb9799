package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ProofScreen(s: Said, onBack: () -> Unit) {
    // Keyed on the raw proof string, so it is parsed again only when that string changes.
    // Malformed JSON becomes null instead of throwing.
    val proof = remember(s.proof) { s.proof?.let { runCatching { JSONObject(it) }.getOrNull() } }
    // With no proof, or one that does not parse, the screen leaves at once and draws nothing.
    if (proof == null) { onBack(); return }
    // A missing "stages" array counts as empty, so only the two server steps are shown.
    val stages = proof.optJSONArray("stages") ?: JSONArray()
    // The pipeline in order: the head of the cluster first, then each stage.
    val steps = buildList {
        add(Triple("Acme's server", "FIRST LAYERS · IT READS YOUR WORDS", true))
        for (i in 0 until stages.length()) {
            val st = stages.getJSONObject(i)
            // The device id is cut to 4 characters. "first" is shown counted from 1 and "last" as
            // stored: first 0 and last 12 show "LAYERS 1–12".
            add(Triple(
                "Device ${st.optString("device").take(4)}…",
                "LAYERS ${st.optInt("first") + 1}–${st.optInt("last")} · PART ${i + 1} OF ${stages.length()}",
                false,
            ))
        }
        add(Triple("Acme's server", "THE LAST STEP · THE WORDS YOU READ", true))
    }

    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Round(Glyph.Back, onBack, contentDescription = "Back")
        Spacer(Modifier.height(14.dp))
        Text("✓ CHECKED", style = Type.eyebrow(Ink.good, 11.sp, 0.2f))
        Spacer(Modifier.height(14.dp))
        Text("How this answer\nwas made", style = Type.title(34.sp))
        Spacer(Modifier.height(28.dp))

        // The walk, top to bottom — a line down the left running through every
        // step.
        steps.forEachIndexed { i, (who, what, head) ->
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.width(26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.padding(top = 3.dp).size(14.dp).clip(CircleShape)
                        .background(if (head) Ink.gold else Ink.accent))
                    // The connector is drawn under every dot except the last, so the line stops at
                    // the final step.
                    if (i < steps.lastIndex) {
                        Box(Modifier.width(2.dp).height(34.dp).background(Ink.line))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f).padding(bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(who, style = Type.body(16.sp, Ink.text1))
                    Text(what, style = Type.eyebrow(Ink.text3, 11.sp, 0.04f))
                }
                Text(if (head) "HEAD" else "✓", Modifier.padding(top = 2.dp),
                    style = Type.eyebrow(Ink.good, 11.sp, 0.04f))
            }
        }
        Spacer(Modifier.height(16.dp))

        // What proved it, and what it cost.
        Card(border = Ink.good.copy(alpha = 0.3f), padding = 18.dp) {
            // A missing "framesChecked" reads as false and hides this line.
            if (proof.optBoolean("framesChecked")) {
                Text("✓ every piece checked by the next device", style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            }
            // A missing "planVersion" or "ring" shows as 0.
            Text("✓ the plan the cluster key signed · #${proof.optLong("planVersion")}",
                style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            Text("✓ ring ${proof.optInt("ring")} of the cluster",
                style = Type.eyebrow(Ink.text2, 12.sp, 0f))
            // A cost of zero or less hides the whole cost block.
            if (s.credits > 0) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("It cost you", style = Type.body(15.sp, Ink.text1))
                        // This counts only the stages, not the two server steps, so it can read 0.
                        Text("SHARED BY THE ${stages.length()} DEVICES",
                            style = Type.eyebrow(Ink.text3, 11.sp, 0.04f))
                    }
                    Text("${credits(s.credits)} cr", style = Type.title(22.sp))
                }
            }
        }
    }
}
