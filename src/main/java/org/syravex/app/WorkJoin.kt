/*
 * Lets the phone find an organization on the local network, join it, and shows two static notices
 * for organization mode. OrgJoinScreen polls loadDoors every three seconds while holding a Wi-Fi
 * multicast lock. A tap on join runs knockDoor and then joinCluster on a background thread, and
 * each JoinStep writes the screen's state. Symbols shows the signs, Joined hands off through
 * onDone, and Failed records a refusal. Which bottom panel appears depends only on signs, refused
 * and the discovered name. OrgElsewhereScreen and OrgOutsideScreen take no input beyond their
 * arguments and one callback.
 */
package org.syravex.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Twenty seconds expressed in milliseconds.
 */
const val OUTSIDE_AFTER_MS = 20_000L

/**
 * Finds an organization on the local network and asks its administrator to let this phone in.
 */
@Composable
fun OrgJoinScreen(
    onDone: (String, List<Pair<String, String>>) -> Unit,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    onLanguage: () -> Unit,
) {
    val context = LocalContext.current
    // Discovery results, replaced as a whole on each poll.
    var doors by remember { mutableStateOf(listOf<Door>()) }
    // The door a join was last started for. It survives a failure, so Try again and the header can
    // reuse it.
    var org by remember { mutableStateOf<Door?>(null) }
    // A non-empty list means approval is pending. The same list is passed to onDone once joined.
    var signs by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    // A non-null value selects the refusal panel, and each new join clears it.
    var refused by remember { mutableStateOf<String?>(null) }
    // Stops a second join from starting and pauses discovery while a knock is in flight.
    var busy by remember { mutableStateOf(false) }

    // Returns at once while busy, so repeated taps start only one attempt. It sets org before the
    // thread starts so the header can show the name immediately.
    fun join(door: Door) {
        if (busy) return
        busy = true
        refused = null
        org = door
        Thread {
            // knockDoor's outcome is handled with onSuccess and onFailure. Only a successful knock
            // yields the ticket that joinCluster needs.
            knockDoor(door.key).onSuccess { ticket ->
                joinCluster(ticket, Build.MODEL ?: "Phone") { step ->
                    when (step) {
                        // The administrator must compare signs, so the phone shows them and waits.
                        is JoinStep.Symbols -> { busy = false; signs = step.signs }
                        is JoinStep.Joined -> { busy = false; onDone(step.name.ifEmpty { door.name }, signs) }
                        is JoinStep.Failed -> {
                            // Clearing signs matters because the panel choice checks signs before
                            // refused. Without it, the waiting panel would stay up.
                            busy = false
                            signs = emptyList()
                            refused = step.message.ifEmpty { "The organization did not answer." }
                        }
                    }
                }
            }.onFailure {
                // A knock that fails never reaches joinCluster, so only busy and the message
                // change here.
                busy = false
                refused = it.message ?: "The organization did not answer."
            }
        }.start()
    }

    // Holds a multicast lock while the screen is shown, so discovery can hear the network.
    DisposableEffect(Unit) {
        // The safe cast leaves wm null if the service is not a WifiManager, and then no lock is
        // taken.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Any exception while creating or acquiring the lock leaves lock null, and the screen
        // carries on without it. Because the lock is not reference counted, one release frees it.
        val lock: WifiManager.MulticastLock? = runCatching {
            wm?.createMulticastLock("syravex-doors")?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        // Release is wrapped too, so disposing the screen cannot throw from here.
        onDispose { runCatching { lock?.release() } }
    }

    // The loop runs until the screen leaves composition, which cancels it. The first poll happens
    // at once and later polls follow at three-second gaps. Polls are skipped while busy or while
    // signs are shown, so the list cannot shift under a join in progress.
    LaunchedEffect(Unit) {
        while (true) {
            if (!busy && signs.isEmpty()) doors = withContext(Dispatchers.IO) { loadDoors() }
            delay(3_000)
        }
    }

    // Prefers the door being joined, otherwise the first one discovered. It is null when neither
    // exists, which selects the "looking" panel.
    val name = org?.name ?: doors.firstOrNull()?.name
    // Builds initials from up to three words split on spaces and hyphens. For example, "North-West
    // Clinic" gives "NWC", "Acme Co" gives "AC", and a null name gives "".
    val short = name?.split(' ', '-')?.filter { it.isNotBlank() }?.take(3)?.joinToString("") { it.take(1) } ?: ""

    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.bg)) {
        // The ring follows the free height, kept between 170 and 300 dp.
        val ring = (maxHeight - 470.dp - 92.dp).coerceIn(170.dp, 300.dp)
        AsciiField(Modifier.fillMaxWidth().height(ring + 170.dp).padding(top = 2.dp), maxOpacity = 0.2f)
        // Starts at ring + 30 dp and is 140 dp tall, so it ends at ring + 170 dp, the bottom of
        // the field above. The field therefore fades into the background.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = ring + 30.dp)
                .height(140.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Ink.bg)))
        )

        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, top = 26.dp, end = 24.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                Round(Glyph.Back, onBack, contentDescription = "Back")
                // The default title shows only while nothing is pending or refused. Otherwise the
                // title names the organization being joined.
                Text(
                    if (signs.isEmpty() && refused == null) "SYRAVEX FOR ORGANIZATIONS"
                    else "JOINING · ${name.orEmpty().uppercase()}",
                    style = Type.eyebrow(Ink.text2, 11.sp, 0.2f),
                )
                Box(
                    Modifier
                        .height(32.dp)
                        .clip(pill)
                        .border(1.dp, Ink.line2, pill)
                        .clickable(onClick = onLanguage)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${Languages.chosen(context).code.uppercase()} ▾", style = Type.eyebrow(Ink.text2, 11.sp, 0.1f))
                }
            }

            // weight(1f) gives the ring all the height left between the header row and the bottom
            // panel.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                signRing(ring)
            }

            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Order matters here: pending signs win over a refusal, and the empty state comes
                // last.
                when {
                    signs.isNotEmpty() -> {
                        // Approval is pending on the administrator's screen: the phone
                        // shows the same signs and waits.
                        Text(buildAnnotatedString { append("Show your\nadministrator these.") }, style = Type.display(38.sp))
                        Signs(signs, size = 70.dp)
                        Text(
                            "The same four signs are on their screen. When they say they match, this phone is in.",
                            style = Type.body(15.sp),
                        )
                        Eyebrow("● Waiting for an administrator", Ink.accent)
                    }
                    refused != null -> {
                        Text("Not let in.", style = Type.display(44.sp))
                        Text(
                            "The administrator said the signs did not match, or this device is not one they expected. Ask them, then try again.",
                            style = Type.body(15.sp),
                        )
                        Text(refused.orEmpty(), style = Type.mono(11.sp))
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The Try again button appears only when a join was attempted. It
                            // reruns join on that same door.
                            org?.let { door -> Primary("Try again", remember(onDone, door) { { join(door) } }, busy = busy) }
                            Outline("Another organization address", onSkip)
                        }
                    }
                    else -> {
                        Text(buildAnnotatedString {
                            append("AI for your work.\n"); withStyle(SpanStyle(color = Ink.text3)) { append("Inside your\nbuilding.") }
                        }, style = Type.display(44.sp))
                        // A known name means at least one door is available to join.
                        if (name != null) {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).border(1.dp, Ink.line2, RoundedCornerShape(18.dp)).padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, Ink.line2, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                                    Text(short, style = Type.eyebrow(Ink.text2, 11.sp, 0.06f))
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(name, style = Type.strong(16.sp))
                                Eyebrow("Found on this network · local only", Ink.accent, size = 10f)
                            }
                        }
                        // Targets the last attempted door, otherwise the first discovered one, and
                        // does nothing when both are missing. org and doors are state reads inside
                        // the lambda, so the remembered lambda sees their current values at click
                        // time.
                        Primary("Join with this phone", remember { { (org ?: doors.firstOrNull())?.let { join(it) } } }, busy = busy)
                        } else {
                            Eyebrow("Looking for your organization on this network…", Ink.accent)
                            Text(
                                "Connect to the office Wi-Fi. Your organization's AI answers only on its own network.",
                                style = Type.body(15.sp),
                            )
                        }

                        Text(
                            "Your administrator sees this phone's code and lets it in. No e-mail, no password.",
                            style = Type.body(13.sp, Ink.text3),
                        )
                        // This text offers the same exit as the Outline button in the refusal
                        // panel.
                        Text(
                            "ANOTHER ORGANIZATION ADDRESS",
                            style = Type.eyebrow(Ink.text3, 10.sp, 0.14f),
                            modifier = Modifier.clickable(onClick = onSkip).padding(vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A static notice with no actions. Arrangement.Bottom places its content at the bottom of the
 * screen.
 */
@Composable
fun OrgElsewhereScreen(name: String) = Column(
    Modifier.fillMaxSize().background(Ink.bg).padding(horizontal = 24.dp, vertical = 40.dp),
    verticalArrangement = Arrangement.Bottom,
) {
    Eyebrow(name.uppercase(), Ink.accent)
    Spacer(Modifier.height(14.dp))
    Text("This is an organization's AI.", style = Type.display(38.sp))
    Spacer(Modifier.height(14.dp))
    Text(
        "An organization runs on Syravex for organizations: ask your administrator for it, or get it from vendor.example/organizations. This app is for your own home and the global network.",
        style = Type.body(15.sp),
    )
}

@Composable
fun OrgOutsideScreen(home: Home, onChats: () -> Unit) {
    // Joins the home name and department, dropping blanks. For example, "Harbor Lab" with
    // "Research" gives "HARBOR LAB · RESEARCH", and a null me leaves just "HARBOR LAB".
    val place = listOf(home.name, home.me?.department.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ").uppercase()
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Ink.bg)
    ) {
        // A fixed-height decorative field drawn behind the column, tinted in the muted text
        // colour.
        AsciiField(
            Modifier.fillMaxWidth().height(440.dp).padding(top = 90.dp),
            tint = Ink.text3,
        )
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, top = 26.dp, end = 24.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                Text(
                    place,
                    style = Type.eyebrow(Ink.text3, 11.sp, 0.2f),
                )
                // A gold dot and label mark the outside state next to the place name.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).clip(pill).background(Ink.gold))
                    Spacer(Modifier.width(6.dp))
                    Text("OUTSIDE", style = Type.eyebrow(Ink.gold, 10.sp, 0.14f))
                }
            }

            // Pushes the message block down so it sits 120 dp above the bottom edge.
            Spacer(Modifier.weight(1f))
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("You are outside\nthe building.", style = Type.display(40.sp))
                Text(
                    "Your organization's AI answers only on its own network. Your chats are here to read; new questions wait until you are back.",
                    style = Type.body(16.sp),
                )
                // The only action offered is reading existing chats. New questions are not offered
                // here.
                Outline("Read my chats", onChats)
            }
        }
    }
}
