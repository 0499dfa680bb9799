/*
 * The Explore screen lists the user's private home card followed by public clusters, which can be
 * filtered by kind and model and sorted by speed, price or device count. One launched loop reloads
 * the clusters off the main thread every 30 seconds. When a list exists, the loop measures the
 * clusters and copies Pool.times into state, so the cards can show timings. The model list, the
 * visible list and the largest device count are recomputed from that state on every recomposition.
 * PoolCard and PowerRing draw each entry, while Note and Closed cover the error and empty cases.
 */
package org.syravex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * One shape is used for both clip and border, so each card's outline matches its clipped edge.
 */
private val rounded = RoundedCornerShape(24.dp)

// Kind filter chips: the cluster kind key and its label.
private val KINDS = listOf("all" to "All", "computers" to "Computers", "mac" to "Macs", "phones" to "Phones", "mixed" to "Mixed")

/**
 * Owns the filter and sort state and the polling loop, and picks which of the loading, error,
 * empty, filtered-empty or list views to show below the header.
 */
@Composable
fun ExploreScreen(home: Home?, onHome: () -> Unit, onTest: () -> Unit, onCluster: (PoolCluster) -> Unit) {
    // Order, kind and model use rememberSaveable, so they survive recreation. Clusters, error and
    // times use plain remember and start over, so the screen shows READING again until the next
    // load.
    var order by rememberSaveable { mutableStateOf("Fastest") }
    var kind by rememberSaveable { mutableStateOf("all") }
    var model by rememberSaveable { mutableStateOf<String?>(null) }
    var clusters by remember { mutableStateOf<List<PoolCluster>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // toMap takes a copy, so later changes to Pool.times appear only when this state is reassigned
    // after a measurement pass.
    var times by remember { mutableStateOf(Pool.times.toMap()) }

    // Keyed on Unit, the effect starts once while the screen is composed. It is cancelled when the
    // screen leaves, which ends the endless loop at its next suspension.
    LaunchedEffect(Unit) {
        while (true) {
            // A failure sets error only if nothing has loaded yet, so a later failure keeps the
            // last good list on screen. Any success clears the error.
            withContext(Dispatchers.IO) { loadClusters() }
                .onSuccess { clusters = it; error = null }
                .onFailure { if (clusters == null) error = it.message }
            // Measurement also runs on a stale list kept after a failed reload.
            clusters?.let { list ->
                withContext(Dispatchers.IO) { measureClusters(list) }
                times = Pool.times.toMap()
            }
            delay(30_000)
        }
    }

    val list = clusters
    // Models come from the whole list rather than the filtered one, so the model chip steps
    // through every served model whatever kind is chosen.
    val models = (list ?: emptyList()).map { it.model }.distinct().sorted()
    val visible = (list ?: emptyList())
        .filter { kind == "all" || it.kind == kind }
        .filter { model == null || it.model == model }
        .let {
            // Under Fastest, offline clusters score -1.0 and online ones with no known speed score
            // 0.0. For example, an offline cluster that last reported 50 still sorts below an
            // online cluster with a null speed.
            when (order) {
                "Cheapest" -> it.sortedBy { c -> c.pricePerMillion }
                "Most devices" -> it.sortedByDescending { c -> c.devices }
                else -> it.sortedByDescending { c -> if (c.online) c.tokensPerSecond ?: 0.0 else -1.0 }
            }
        }
    // If the largest cluster has 0 devices, or the list is empty, the divisor stays at 1, so the
    // ring ratio never divides by zero.
    val biggest = (list ?: emptyList()).maxOfOrNull { it.devices }?.coerceAtLeast(1) ?: 1

    Column(Modifier.fillMaxSize().background(Ink.bg)) {
        Column(
            Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                Text("Explore", Modifier.weight(1f), style = Type.display(44.sp))
                // This header count sums devices of online clusters across the whole list and
                // ignores the kind and model filters.
                val devices = (list ?: emptyList()).filter { it.online }.sumOf { it.devices }
                Text(
                    if (list == null) "READING" else "$devices DEVICES ONLINE",
                    Modifier.padding(bottom = 6.dp),
                    style = Type.eyebrow(Ink.text3, 11.sp, 0.12f),
                )
            }
            // Sort chips, then the model chip, which steps through the served models.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (o in listOf("Fastest", "Cheapest", "Most devices")) {
                    Order(o, on = order == o) { order = o }
                }
                // indexOf(null) is -1, so the first tap picks models[0], and getOrNull past the
                // end gives null, which clears the filter. With models [a, b], taps go null → a →
                // b → null. A model that has vanished from the list also restarts at the first
                // one.
                Order(
                    if (model != null) "$model ▾" else "Model ▾",
                    on = model != null,
                ) { model = if (models.isEmpty()) null else models.getOrNull(models.indexOf(model) + 1) }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((k, name) in KINDS) Order(name, on = kind == k, small = true) { kind = k }
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val devices = home?.devices ?: emptyList()
            // The private home card is shown only while no kind or model filter is set.
            if (kind == "all" && model == null) {
                // A null home and a home with an empty name both show as "My home".
                val name = home?.name?.ifEmpty { null } ?: "My home"
                // This gives, for example, "no brain yet · 1 device" or "<model> · 3 devices",
                // with the plural dropped only for exactly one device.
                val meta = listOfNotNull(home?.model ?: "no brain yet", "${devices.size} device${if (devices.size == 1) "" else "s"}").joinToString(" · ")
                // The ring shows the share of home devices that are on. With 3 devices and 2 on,
                // it reads about 0.67, and with none it reads 0 instead of dividing by zero.
                val lit = if (devices.isEmpty()) 0f else devices.count { it.on }.toFloat() / devices.size
                PoolCard(name, "PRIVATE", Ink.gold, meta, "FREE · ONLY YOU", "free", "YOURS", lit, true, onHome)
            }
            // Error is only ever non-null while clusters is still null, so it is checked before
            // the spinner, which would otherwise hide it.
            if (error != null) {
                Note("The list did not come", "$error It is tried again in half a minute.")
            } else if (list == null) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Spinner(Ink.accent, 16.dp); Spacer(Modifier.width(10.dp))
                    Text("Reading the clusters…", style = Type.body(15.sp, Ink.text3))
                }
            } else if (list.isEmpty()) {
                Closed(onTest)
            } else if (visible.isEmpty()) {
                Note("None of this kind yet", "Another kind, or every model, shows the others.")
            } else {
                for (c in visible) {
                    // A kind missing from KIND_NAMES is shown by its raw key.
                    val kindLabel = KIND_NAMES[c.kind] ?: c.kind
                    // An online cluster reads, for example, "12 DEVICES · <speed> · 40 MS". The
                    // timing part is left out when there is no measurement yet for that id.
                    val state = if (c.online) "${c.devices} DEVICES · ${speedOf(c)}${times[c.id]?.let { " · $it MS" } ?: ""}" else "NOT REPORTING NOW"
                    PoolCard(
                        c.name, kindLabel.uppercase(), Ink.accentSoft,
                        "${c.model} · ${c.region}", state,
                        credits(c.pricePerMillion), "CR / M TOKENS",
                        // The ring is read against the largest pool, or every pool looks equally full.
                        if (c.online) c.devices.toFloat() / biggest else 0f, false, { onCluster(c) },
                    )
                }
            }
        }
    }
}

/**
 * A bordered, unfilled card with a title and one line of text, used for the load error and for
 * filters that match nothing.
 */
@Composable
private fun Note(title: String, line: String) {
    Column(
        Modifier.fillMaxWidth().clip(rounded).border(1.dp, Ink.ink.copy(alpha = 0.08f), rounded).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = Type.strong(17.sp, Ink.text2))
        Text(line, style = Type.body(13.sp, Ink.text3))
    }
}

/**
 * A pill chip that inverts to dark fill and light text when on. Small chips are shorter and use
 * smaller type.
 */
@Composable
private fun Order(text: String, on: Boolean, small: Boolean = false, onClick: () -> Unit) {
    val h = if (small) 32.dp else 38.dp
    Box(
        Modifier.height(h).clip(pill).background(if (on) Ink.text1 else Color.Transparent)
            .border(1.dp, if (on) Color.Transparent else Ink.line2, pill).tap(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Type.label(if (small) 12.sp else 13.sp, if (on) Ink.bg else Ink.text2).copy(
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
        ))
    }
}

/**
 * One row per pool: the ring, a name line, a tag-and-model line and a stats line in the middle,
 * and the price on the right. The mine flag switches the tint, border and ring to gold.
 */
@Composable
private fun PoolCard(
    name: String, tag: String, tagColor: Color, model: String, stats: String,
    price: String, unit: String, power: Float, mine: Boolean, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(rounded)
            .background(if (mine) Ink.gold.copy(alpha = 0.06f) else Ink.card)
            .border(1.dp, if (mine) Ink.gold.copy(alpha = 0.35f) else Ink.ink.copy(alpha = 0.08f), rounded)
            .tap(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PowerRing(power, if (mine) Ink.gold else Ink.accent)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, style = Type.strong(17.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = tagColor)) { append(tag) }
                    append(" · $model")
                },
                style = Type.mono(11.sp, Ink.text3), overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Text(stats, style = Type.mono(11.sp, Ink.text2), maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(price, style = Type.strong(15.sp))
            Text(unit, style = Type.mono(10.sp, Ink.text4))
        }
    }
}

// The ring shared by the home card, the pool cards and the closed network; `empty` draws
// the dashed ring of the closed network.
@Composable
fun PowerRing(power: Float, color: Color, empty: Boolean = false, size: Dp = 54.dp) {
    Canvas(Modifier.size(size)) {
        // The stroke is one eleventh of the size, and the radius subtracts the full stroke so the
        // ring stays inside the canvas. At 54dp, the stroke is about 4.9dp and the radius about
        // 22.1dp.
        val stroke = (size / 11f).toPx()
        val radius = (size.toPx() / 2f) - stroke
        // The arc's bounds are centred on the same point and radius as the track circle, so the
        // two line up exactly.
        val topLeft = center - Offset(radius, radius)
        val arcSize = Size(radius * 2f, 2f * radius)
        // The empty style returns early and ignores power, drawing only a thin dashed circle with
        // no track or arc.
        if (empty) {
            drawCircle(
                Ink.text4, radius,
                style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 5.dp.toPx()))),
            )
            return@Canvas
        }
        drawCircle(Ink.track, radius, style = Stroke(stroke))
        // The arc starts at the top (-90°) and sweeps clockwise. Power is clamped to 0..1, so
        // values above 1 draw a full ring and zero draws no arc at all.
        if (power > 0f) {
            drawArc(
                color, -90f, power.coerceIn(0f, 1f) * 360f, useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
    }
}

// Shown when no public cluster is open; the card leads to onTest.
@Composable
private fun Closed(onTest: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(rounded).border(1.dp, Ink.ink.copy(alpha = 0.08f), rounded)
            .tap(onClick = onTest).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero power with the empty style gives the dashed ring, which marks a network with
        // nothing open.
        PowerRing(0f, Ink.accent, empty = true)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("The global network", style = Type.strong(17.sp, Ink.text2))
            Text(
                "No public cluster is open yet. Pools of other people's devices, each with its speed and its price, come here as they open.",
                style = Type.body(13.sp, Ink.text3),
            )
            Text(
                "GET THIS PHONE READY TO GIVE ›",
                style = Type.mono(11.sp, Ink.accentSoft).copy(letterSpacing = 0.04.em),
            )
        }
    }
}
