package org.syravex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** An administrator's page: the organization over the title, room left for the bottom bar. */
@Composable
private fun AdminPage(home: Home, title: String, top: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Ink.bg)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        top()
        Column { OrgTop(home, title) }
        content()
    }
}

/** The node's administrator view (policy, use today), read again whenever the home changes. */
@Composable
private fun adminView(home: Home): JSONObject? {
    var view by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(home) { view = withContext(Dispatchers.IO) { fetchAdminView() } }
    return view
}

/** The reserve as a share of the cluster, when the view gives one. */
private fun percentOf(view: JSONObject?): Int? = view?.takeIf { it.has("percent") }?.optInt("percent")

/** A tappable row: a label with its detail, and a mark at the end. */
@Composable
private fun AdminRow(label: String, detail: String, onClick: () -> Unit, end: String = "›") {
    Row(Modifier.fillMaxWidth().tap(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = Type.body(15.sp, Ink.text1), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotEmpty()) Mono(detail, Ink.text3, 11)
        }
        Text(end, style = Type.body(14.sp, Ink.text3))
    }
}

@Composable
fun AdminOverviewScreen(home: Home, onPerson: (String) -> Unit, onDevices: () -> Unit) {
    val view = adminView(home)
    // The people who asked the model today, from the view's use; without the view, all people.
    val asking = view?.optJSONObject("used")?.let { u -> u.keys().asSequence().count { u.optLong(it) > 0 } }
    AdminPage(home, "Overview") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.weight(1f), padding = 16.dp) { AdminOverviewReserveColumn(percentOf(view), home) }
            Card(Modifier.weight(1f), padding = 16.dp) { AdminOverviewAskingColumn(asking, home.people) }
        }
        Eyebrow("Asking for tokens · ${home.requests.size}", size = 10f, top = 10.dp)
        if (home.requests.isEmpty()) Text("No one is asking.", style = Type.body(14.sp, Ink.text3))
        home.requests.forEach { r ->
            AdminRow(home.nameOf(r.member), "${spaced(r.tokens)} · ${ago(r.atMs)}", AdminOverviewPersonClick(onPerson, r))
            if (r.reason.isNotBlank()) Text(r.reason, style = Type.body(13.sp, Ink.text2))
        }
        Eyebrow("Devices", size = 10f, top = 10.dp)
        AdminRow("${home.on} of ${home.devices.size} on", home.model ?: "", onDevices)
    }
}

@Composable
fun AdminDevicesScreen(home: Home, onDevice: (String) -> Unit, onAdd: () -> Unit) {
    AdminPage(home, "Computers") {
        Eyebrow("${home.on} of ${home.devices.size} on", size = 10f)
        home.devices.forEach { d ->
            AdminRow(
                if (d.self) "${d.name} · this phone" else d.name,
                listOf(d.platform, d.os).filter { it.isNotBlank() }.joinToString(" · "),
                DeviceClickAction({ onDevice(it.key) }, d),
                if (d.on) "ON" else "OFF",
            )
        }
        Primary("Add a device", onAdd)
    }
}

@Composable
fun AdminPeopleScreen(home: Home, onPerson: (String) -> Unit, onAdd: () -> Unit) {
    AdminPage(home, "People") {
        Eyebrow("People · ${home.people.size}", size = 10f)
        home.people.entries.sortedBy { home.nameOf(it.key) }.forEach { (key, p) ->
            Row(Modifier.fillMaxWidth().tap(onClick = PersonSelectAction(onPerson, key)), verticalAlignment = Alignment.CenterVertically) {
                Avatar(initials(home.nameOf(key)), if (p.role == "admin") Ink.gold else Ink.accent)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(home.nameOf(key), style = Type.body(15.sp, Ink.text1), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Mono(listOf(p.role, p.department).filter { it.isNotBlank() }.joinToString(" · "), Ink.text3, 11)
                }
                Mono(if (p.unlimited) "no limit" else spaced(p.tokensLeft), Ink.text2, 11)
            }
        }
        Primary("Add a device", onAdd)
    }
}

@Composable
fun AdminLimitsScreen(home: Home, onPerson: (String) -> Unit) {
    val view = adminView(home)
    AdminPage(home, "Limits") {
        Card(padding = 18.dp) { AdminLimitsContent(percentOf(view), home).run { Invoke() } }
        Card(padding = 18.dp) {
            AdminLimitsScreenColumnContent(home.people, view?.optJSONObject("policy"), home, view?.optJSONObject("used"))
        }
        Card(padding = 18.dp) { AdminLimitsCardContent(home.people.filterValues { it.tokensLeft == 0L }, home, onPerson) }
    }
}

@Composable
fun AdminMoreScreen(home: Home, onPage: (String) -> Unit) {
    val ctx = LocalContext.current
    // The administrator's key approves on phones once its fingerprint is on this one.
    val phones = remember { Api.fingerprint(ctx).isNotEmpty() }
    AdminPage(home, "More") {
        Card(padding = 18.dp) { AdminMoreScreenCardContent(onPage, phones, home).run { invoke() } }
        AdminRow("The LAN API", if (Api.open(ctx)) "on" else "off", AdminMorePageClick(onPage, "api"))
    }
}

@Composable
fun AdminApiScreen(home: Home, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(Api.open(ctx)) }
    var key by remember { mutableStateOf(if (open) Api.key(ctx) else "") }
    var refused by remember { mutableStateOf<String?>(null) }
    AdminPage(home, "LAN API", top = { Round(Glyph.Back, onBack, contentDescription = "Back") }) {
        Text(
            "Programs on the office network ask the organization's models through this phone, with its key.",
            style = Type.body(14.sp, Ink.text3)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Open on the network", style = Type.body(15.sp, Ink.text1))
                Mono(if (open) "on" else "off", if (open) Ink.good else Ink.text3, 11)
            }
            // The node reads the key and the port only when it starts, so each change restarts it.
            Toggle(open, onToggle = { on ->
                Api.setOpen(ctx, on)
                open = on
                refused = null
                if (on) {
                    key = Api.key(ctx)
                    Api.restart(ctx)
                } else scope.launch {
                    (withContext(Dispatchers.IO) { closeOfficeApi() } as? Asked.Refused)?.let { refused = it.why }
                    Api.restart(ctx)
                }
            }, width = 52.dp, height = 30.dp, label = "Open on the network")
        }
        if (open) {
            Eyebrow("Address", size = 10f, top = 10.dp)
            Mono(Api.address(ctx)?.let { "http://$it:${Api.LAN_PORT}" } ?: "No Wi-Fi address yet", Ink.text1, 13)
            Eyebrow("Key", size = 10f, top = 10.dp)
            Mono(key, Ink.text1, 13)
            Outline("Make a new key", { key = Api.newKey(ctx); Api.restart(ctx) })
        }
        refused?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
    }
}

@Composable
fun PersonSheet(home: Home, key: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val person = home.people[key]
    val ask = home.requests.firstOrNull { it.member == key }
    val tokens = remember(key) { mutableLongStateOf(ask?.tokens ?: 100L) }
    val department = remember(key) { mutableStateOf(person?.department.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val said = remember(key) { mutableStateOf<Pair<Boolean, String>?>(null) }
    Sheet(onClose) {
        Column(
            Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(initials(home.nameOf(key)), Ink.accent)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(home.nameOf(key), style = Type.title(22.sp))
                    person?.let {
                        Mono(
                            listOf(it.role, if (it.unlimited) "no limit" else "${spaced(it.tokensLeft)} tokens left")
                                .filter { s -> s.isNotBlank() }.joinToString(" · "),
                            Ink.text3, 11
                        )
                    }
                }
            }
            ask?.let {
                Text(
                    "Asked for ${spaced(it.tokens)} tokens ${ago(it.atMs)}." + it.reason.takeIf { r -> r.isNotBlank() }?.let { r -> " “$r”" }.orEmpty(),
                    style = Type.body(14.sp, Ink.accentSoft)
                )
            }
            PersonSheetTokens(home, ask, tokens, key, ctx, busy, said, scope)(this)
            person?.let { PersonSheetDepartment(department, key, it, ctx, busy, said, scope)(this) }
            said.value?.let { (ok, msg) -> Text(msg, style = Type.body(14.sp, if (ok) Ink.good else Ink.bad)) }
        }
    }
}
