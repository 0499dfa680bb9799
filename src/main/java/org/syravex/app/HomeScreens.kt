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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val RING = 300.dp

/** The Home tab: the home's devices on its ring, the question to ask it, and the way to add one. */
@Composable
fun HomeScreen(
    home: Home?, net: Boolean, careSec: Float, onAdd: () -> Unit, onDevice: (String) -> Unit,
    onAsk: () -> Unit, onVoice: () -> Unit, onHistory: () -> Unit,
) {
    // The ring and the "This phone" row hand over a device; Shell opens it by its key.
    val open: (HomeDevice) -> Unit = { onDevice(it.key) }
    val question = remember { mutableStateOf("") }
    val devices = home?.devices.orEmpty()
    Column(
        Modifier.fillMaxSize().background(Ink.bg).verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(home?.name?.ifEmpty { null } ?: "My home", style = Type.display(34.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Whether the phone has the internet, and how long the home has spent answering.
                Text(
                    "${if (net) "ONLINE" else "OFFLINE"} · ${careSec.roundToInt()} S ANSWERING",
                    style = Type.eyebrow(if (net) Ink.text3 else Ink.bad, 11.sp, 0.12f),
                )
            }
            Round(Glyph.Plus, onAdd, contentDescription = "Add a device")
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            HomeRing(
                devices.map { Arc(it.name, it.memory.coerceAtLeast(1L).toFloat(), it.self, it.on) },
                diameter = RING, onTap = HomeScreenDeviceIndex(devices, open),
            ) { HomeStatusContent(home, RING / 340.dp, devices) }
        }
        home?.self?.let {
            Text(
                "This phone · ${it.name}",
                Modifier.align(Alignment.CenterHorizontally).clip(pill)
                    .tap(onClick = HomeScreenSelfClick(home, open)).padding(horizontal = 12.dp, vertical = 8.dp),
                style = Type.label(14.sp, Ink.gold),
            )
        }
        AskBar(question.value, HomeScreenQuestionChange(question), HomeScreenAskClick(onAsk, question), onVoice)
        Outline("History", onHistory, height = 44.dp)
    }
}

/** Me → devices: every device of the home; a tap opens one. */
@Composable
fun DevicesScreen(home: Home?, onBack: () -> Unit, onDevice: (String) -> Unit, onAdd: () -> Unit) {
    val open: (HomeDevice) -> Unit = { onDevice(it.key) }
    Column(Modifier.fillMaxSize().background(Ink.bg).verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Round(Glyph.Back, onBack, contentDescription = "Back")
            Round(Glyph.Plus, onAdd, contentDescription = "Add a device")
        }
        Spacer(Modifier.height(24.dp))
        Text("Devices", style = Type.display(44.sp))
        Spacer(Modifier.height(16.dp))
        if (home == null) Spinner(Ink.accent, 16.dp)
        for (d in home?.devices.orEmpty()) {
            Row(
                Modifier.fillMaxWidth().tap(onClick = DeviceClickAction(open, d)).padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (d.on) Ink.good else Ink.text4))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(if (d.self) "${d.name} · this phone" else d.name, style = Type.strong(17.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${d.platform} · ${d.os} · ${formatGigabytes(d.memory)}", style = Type.mono(11.sp, Ink.text3), maxLines = 1)
                }
                Text(if (d.on) "ON" else "OFF", style = Type.eyebrow(if (d.on) Ink.good else Ink.text3, 11.sp, 0.12f))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
        }
    }
}

/** This home's join code, renewed as it runs out; a device that knocks is let in or turned away. */
@Composable
fun AddDeviceSheet(home: Home?, onClose: () -> Unit, onScan: () -> Unit, onJoined: (String) -> Unit) {
    var ticket by remember { mutableStateOf<Ticket?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val knock = remember { mutableStateOf<Knock?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        while (true) {
            val t = withContext(Dispatchers.IO) { AddDeviceSheetTicket() }
            ticket = t.getOrNull()
            error.value = t.exceptionOrNull()?.message
            do { delay(1000); now = System.currentTimeMillis() } while (ticket?.let { now < it.expiresMs } == true)
        }
    }
    // The watch blocks, so it runs on its own thread until the sheet leaves.
    DisposableEffect(Unit) {
        val watch = Watch(AddDeviceSheetKnockWatcher(knock), AddDeviceSheetJoinedWatcher(onJoined))
        thread(isDaemon = true, name = "watch") { watch.run() }
        WatchDisposer(watch)
    }
    val choose = AddDeviceSheetScanChoice(onScan)
    Sheet(onClose) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Add a device", Modifier.weight(1f), style = Type.title(26.sp))
                Round(Glyph.Close, onClose, contentDescription = "Close")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Show this code", "Scan theirs").forEachIndexed { i, label -> Chip(label, i == 0) { choose(i) } }
            }
            val k = knock.value
            val t = ticket
            if (k != null) {
                Text("${k.name} asks to join", style = Type.title(22.sp))
                Text("${k.platform} · let it in if its screen shows these signs", style = Type.body(14.sp, Ink.text3))
                Signs(k.signs, 56.dp)
                Primary("Let it in", AddDeviceSheetJoinLauncher(scope, k, error))
                Outline("Turn it away", AddDeviceSheetDeclineLauncher(scope, k, knock))
            } else if (t != null) {
                Box(Modifier.align(Alignment.CenterHorizontally).size(240.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
                    QrCode(t.svg, Modifier.fillMaxSize(), Color.Black)
                }
                Text("Scan it with Syravex on the other device.", style = Type.body(15.sp))
                val left = ((t.expiresMs - now) / 1000).coerceAtLeast(0)
                Text("EXPIRES IN %d:%02d".format(left / 60, left % 60), style = Type.eyebrow(Ink.text3, 11.sp, 0.12f))
            } else if (error.value == null) {
                Spinner(Ink.accent, 24.dp)
            }
            error.value?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
        }
    }
}

/** One device: what it is and does; removing it takes a second tap. */
@Composable
fun DeviceSheet(device: HomeDevice, onClose: () -> Unit, onRemoved: () -> Unit) {
    val sure = remember(device.key) { mutableStateOf(false) }
    val error = remember(device.key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Sheet(onClose) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(device.name, style = Type.title(26.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${device.platform} · ${device.os}${if (device.self) " · this phone" else ""}".uppercase(),
                        style = Type.eyebrow(if (device.on) Ink.good else Ink.text3, 11.sp, 0.12f),
                    )
                }
                Round(Glyph.Close, onClose, contentDescription = "Close")
            }
            for ((label, value) in listOf(
                "State" to if (device.on) "On" else "Off",
                "Memory" to formatGigabytes(device.memory),
                "Lent to the home" to formatGigabytes(device.offered),
                "Processor" to "${device.cpuLoad.roundToInt()}%",
                "Tokens today" to "${device.tokensToday}",
                "Requests answered" to "${device.requests}",
            )) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), style = Type.body(15.sp, Ink.text3))
                    Text(value, style = Type.mono(13.sp, Ink.text1))
                }
            }
            error.value?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
            Outline(
                if (sure.value) "Tap again to remove it" else "Remove from the home",
                DeviceSheetRemoveAction(scope, sure, device, onRemoved, error),
            )
        }
    }
}
