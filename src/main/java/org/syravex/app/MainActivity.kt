/*
 * Sets up shared state in MainActivity and hands control to Shell. MainActivity loads Theme and
 * Tr, passes any link to Account, starts NodeService in the foreground, and flips
 * NodeService.syravexShown on resume and pause. Shell holds the whole UI state. A polling loop
 * refreshes home, cluster, device and connectivity every two seconds. A route string picks between
 * setup screens and the main app, and in the main app a tab plus a page string for each tab picks
 * the screen. BackHandler unwinds overlays, then pages, then setup steps, in a fixed order. Three
 * sliding sheets are drawn above everything.
 */
package org.syravex.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The activity the host starts. Its launching intent may carry a start path (extra "start", e.g.
 * "earn/test") for Shell, and a syravex://signed-in link for Account.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shell pads for the system bars and the keyboard itself.
        enableEdgeToEdge()
        // Theme and Tr are loaded before setContent, so the first composition runs after both
        // loads.
        Theme.load(this)
        // Day unless the night bits equal UI_MODE_NIGHT_YES, so an undefined night mode also
        // counts as day.
        Theme.systemDay = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
        Tr.load(this)
        // intent?.data is null when the activity was launched without a link, and Account.opened
        // still gets the call.
        Account.opened(this, intent?.data)
        // Runs on every onCreate, including when the activity is recreated.
        startForegroundService(Intent(this, NodeService::class.java))
        // The start extra is read only here. onNewIntent forwards only the link, so a later intent
        // does not change Shell's starting route or tab.
        val start = intent?.getStringExtra("start")
        setContent { SyravexTheme { Shell(start) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the link data of the new intent is used.
        Account.opened(this, intent.data)
    }

    // While the app is shown the owner is not counted as busy elsewhere.
    override fun onResume() {
        super.onResume()
        // Set before write so the written state carries the flag.
        NodeService.syravexShown = true
        NodeService.write(this)
    }

    override fun onPause() {
        // Cleared and written before super.onPause, the reverse of the order in onResume.
        NodeService.syravexShown = false
        NodeService.write(this)
        super.onPause()
    }
}

/** Is this device online right now, with validated internet access. */
private fun online(context: Context): Boolean {
    val net = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null capabilities result, as with no active network, makes the == true comparison false.
    return net.getNetworkCapabilities(net.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Shell(start: String? = null) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var home by remember { mutableStateOf<Home?>(null) }
    var cluster by remember { mutableStateOf<ClusterView?>(null) }
    var device by remember { mutableStateOf(readDevice(context)) }
    // Starts true so the offline state is not shown before the first check.
    var net by remember { mutableStateOf(true) }

    // Brain is called off the main thread. cluster is null whenever home is null. The loop ends
    // when Shell leaves composition, and since the delay follows the work, each round takes two
    // seconds plus the call time.
    LaunchedEffect(Unit) {
        while (true) {
            withContext(Dispatchers.IO) {
                val h = Brain.home()
                home = h
                cluster = h?.let { Brain.cluster(it) }
            }
            device = readDevice(context)
            net = online(context)
            delay(2000)                           // checked every two seconds
        }
    }

    // "earn/test" gives seg "earn", page "test". "chat" gives "chat", "". A null start gives "",
    // "". With limit 2, "a/b/c" gives "a", "b/c".
    val (seg, page) = (start ?: "").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val setup = listOf("welcome", "name", "brain", "allow", "scan", "joined", "join")
    // The first setup screen for this edition, and the route that back falls to from language.
    val fresh = if (Edition.organization) "join" else "welcome"
    // A setup segment wins. Any other start path goes straight to main even before setup is
    // settled. The value survives recreation and is computed only once.
    var route by rememberSaveable {
        mutableStateOf(when {
            seg in setup -> seg
            start != null -> "main"
            prefs.settled -> "main"
            else -> fresh       // new install → onboarding
        })
    }
    // The route ScanScreen returns to. Welcome sets it to "welcome" and the add sheet sets it to
    // "main".
    var back by rememberSaveable { mutableStateOf(fresh) }
    var tab by rememberSaveable {
        // Matches the segment without regard to case, so "earn" selects Tab.Earn. An unmatched or
        // empty segment selects Home.
        mutableStateOf(Tab.entries.firstOrNull { it.name.equals(seg, true) } ?: Tab.Home)
    }

    // An organization member whose other devices are all off is "alone";
    // after twenty seconds of that it counts as outside.
    var unheardSince by remember { mutableStateOf<Long?>(null) }
    // Admins are never alone. This device is excluded, and at least one other device must exist,
    // all of them off. A null home gives false.
    val alone = Edition.organization && (home?.let {
        it.organization && !it.admin &&
            it.devices.filterNot(HomeDevice::self).let { f ->
                f.isNotEmpty() && f.none(HomeDevice::on)
            }
    } ?: false)
    // Restamped only when alone changes, so the stamp holds steady while alone stays true.
    LaunchedEffect(alone) {
        unheardSince = if (alone) System.currentTimeMillis() else null
    }
    // Re-check the clock every 5s so the silence crosses the threshold while staring at a stale screen
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    // Without this tick, stale would be recomputed only on other recompositions.
    LaunchedEffect(Unit) { while (true) { delay(5000); tick = System.currentTimeMillis() } }
    // If alone began at t = 1,000 ms, a tick of 21,000 ms or later makes this true. A tick taken
    // before the stamp gives a negative gap and stays false. Only while still alone: the stamp is
    // cleared a frame after a poll with no home.
    val stale = alone && (unheardSince?.let { tick - it >= OUTSIDE_AFTER_MS } ?: false)

    // Start paths "add" and "device" open the add sheet or the first device.
    var adding by remember { mutableStateOf(seg == "add") }
    var opened by remember { mutableStateOf<String?>(null) }
    var person by remember { mutableStateOf<String?>(null) }
    var wanted by remember { mutableStateOf(seg == "device") }
    // Opens the first device once a home with devices arrives. Clearing wanted stops later polls
    // from reopening it. With no devices, wanted stays true and is tried again on the next home
    // change.
    LaunchedEffect(home) {
        if (wanted) home?.devices?.firstOrNull()?.let { opened = it.key; wanted = false }
    }
    // The organization name and the signs compared, shown once joined
    var joined by remember { mutableStateOf<Pair<String, List<Pair<String, String>>>>("" to emptyList()) }
    // Takes the start page only when the start tab is Chat, so "chat/voice" opens VoiceScreen.
    var cPage by rememberSaveable { mutableStateOf(if (tab == Tab.Chat && page.isNotEmpty()) page else "chat") }
    var chat by rememberSaveable { mutableStateOf<String?>(null) }
    var careful by remember { mutableStateOf(prefs.careful) }
    // Copies the stored limit once, on first composition.
    LaunchedEffect(Unit) { answerLimit = prefs.answerLimit }
    var measured by remember { mutableStateOf<Measured?>(null) }
    val cat = remember { EdgeCat() }
    // Like cPage, the start page is used only for its own tab. mePage below works the same way.
    var ePage by rememberSaveable { mutableStateOf(if (tab == Tab.Earn) page else "") }
    var mePage by rememberSaveable { mutableStateOf(if (tab == Tab.Me) page else "") }
    var explore by rememberSaveable { mutableStateOf("") }
    var cpool by remember { mutableStateOf<PoolCluster?>(null) }
    var givePool by remember { mutableStateOf<PoolCluster?>(null) }
    var pchat by rememberSaveable { mutableStateOf<String?>(null) }
    // Grows by each amount reported from a chat screen and is written back to prefs each time.
    var careSec by remember { mutableFloatStateOf(prefs.answerSeconds) }
    // Below a tab's root page; the bottom bar and the cat show only at the root.
    val inPage = when (tab) {
        Tab.Chat -> cPage != "chat" && cPage != "history"
        Tab.Earn -> ePage.isNotEmpty()
        Tab.Me -> mePage.isNotEmpty()
        Tab.Explore -> explore.isNotEmpty()
        else -> false
    }
    // Marks setup done and enters the main app.
    fun finish() { prefs.settled = true; route = "main" }   // setup is done the first time the main app is reached
    // When the condition is false the system handles back. Example: on Earn with ePage "test", the
    // first back clears ePage, the second sets tab to Home, and the third goes to the system.
    BackHandler(
        // Every sub-page belongs to a tab other than Home, so tab != Tab.Home covers them; a page
        // left open on another tab keeps no hold on back once Home is shown.
        adding || opened != null || person != null || (route != "main" && route != "welcome") || tab != Tab.Home
    ) {
        // Order matters: sheets close before pages pop, and pages pop before setup steps go back.
        // In "join", "joined", or "allow" once settled, back only resets the tab.
        when {
            adding -> adding = false
            opened != null -> opened = null
            person != null -> person = null
            tab == Tab.Chat && cPage != "chat" -> cPage = "chat"
            tab == Tab.Earn && ePage.isNotEmpty() -> ePage = ""
            tab == Tab.Me && mePage.isNotEmpty() -> mePage = ""
            // Pool chat returns to its cluster first, and a second back returns to the list.
            tab == Tab.Explore && explore == "chat" -> explore = "cluster"   // chat pops to its cluster first
            tab == Tab.Explore && explore.isNotEmpty() -> explore = ""   // back to the Explore list
            route == "scan" -> route = back
            route == "language" -> route = fresh
            route == "name" -> route = "welcome"
            route == "brain" -> route = "name"
            route == "allow" && !prefs.settled -> route = "brain"
            else -> { tab = Tab.Home }  // finally back to the Home tab
        }
    }
    // The outer box paints the background and pads for the system bars. The inner box caps content
    // at 600dp and centres it.
    Box(
        Modifier.fillMaxSize().background(Ink.bg).systemBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            Modifier.fillMaxHeight().widthIn(max = 600.dp).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
        // Only a change of route animates. Tab and page changes inside main swap screens without
        // this fade.
        AnimatedContent(
            targetState = route,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "route"
        ) { r ->
        when (r) {
        "language" -> LanguageScreen { route = fresh }
        "joined" -> JoinedScreen(joined.first, joined.second) { prefs.settled = true; route = "main" }
        "join" -> OrgJoinScreen(
            onDone = { s, signs -> joined = s to signs; route = "joined" },
            onBack = { route = back }, onSkip = { route = "welcome" },
            onLanguage = { route = "language" }
        )
        "name" -> NameScreen(home?.name ?: "", { route = "welcome" },
            { route = if (it > 0) "brain" else "allow" })
        "scan" -> ScanScreen({ route = back }, { s, signs ->
            joined = s to signs; route = "joined" })
        "allow" -> AllowScreen(if (!prefs.settled) ({ route = "brain" }) else null, ::finish)
        "brain" -> BrainScreen({ route = "name" }, { route = "allow" })
        "welcome" -> WelcomeScreen(
            onOrg = { route = "join" },
            onScan = { back = "welcome"; route = "scan" },
            onPersonal = { route = "name" })
        else -> Box(Modifier.fillMaxSize()) {
            // Room for the bottom bar, unless the keyboard is up
            val pad = Modifier.fillMaxSize().imePadding()
                .padding(bottom = if (WindowInsets.isImeVisible) 0.dp else 92.dp)
            // A personal edition showing an organization home gets only this screen, with no
            // bottom bar, banner or cat.
            if (!Edition.organization && home?.organization == true) {
                OrgElsewhereScreen(home!!.name)
            } else {
                // Admins see admin screens on four tabs. Me falls through to the regular Me pages
                // below.
                if (home?.admin == true && tab != Tab.Me) {
                    when (tab) {
                        Tab.Home -> AdminOverviewScreen(home!!, { person = it }, { tab = Tab.Chat })
                        Tab.Chat -> AdminDevicesScreen(home!!, { opened = it }, { adding = true })
                        Tab.Explore -> AdminPeopleScreen(home!!, { person = it }, { adding = true })
                        Tab.Earn -> AdminLimitsScreen(home!!, { person = it })
                        Tab.Me -> {}
                    }
                } else {
                    when (tab) {
                        // stale implies alone, and alone implies a non-null home, so home!! holds
                        // here.
                        Tab.Home -> if (stale) {
                            OrgOutsideScreen(home!!) { cPage = "chat"; tab = Tab.Chat }
                        } else {
                            HomeScreen(home, net, careSec, { adding = true }, { opened = it },
                                { cPage = "chat"; tab = Tab.Chat },
                                { cPage = "voice"; tab = Tab.Chat },
                                { cPage = "history"; tab = Tab.Chat })
                        }
                        // Voice and models fill the screen. The other chat pages keep room for the
                        // bottom bar.
                        Tab.Chat -> Box(if (cPage != "voice" && cPage != "models") pad else Modifier.fillMaxSize()) {
                            when (cPage) {
                                "models" -> ModelsScreen(home, careful,
                                    { careful = it; prefs.careful = it }, { cPage = "chat" })
                                "voice" -> VoiceScreen({ cPage = "chat" }, { cPage = "chat" })
                                "history" -> HistoryScreen({ id ->
                                    if (cpool != null && id == pchat) { explore = "chat"; tab = Tab.Explore }
                                    else { chat = id; cPage = "chat" }
                                }, { chat = null; cPage = "chat" })
                                else -> ChatScreen(home, chat, careful,
                                    { cPage = "history" }, { cPage = "voice" }, { cPage = "models" },
                                    { chat = it },
                                    { s -> careSec += s; prefs.answerSeconds = careSec })
                            }
                        }
                        // Organization homes replace the Explore flow with their models screen.
                        Tab.Explore -> if (home?.organization == true) {
                            OrgModelsScreen(home!!) { cPage = "chat"; tab = Tab.Chat }
                        } else {
                            val c = cpool
                            // Both pool pages need cpool. With no cpool, any explore value shows
                            // the list.
                            if (explore == "chat" && c != null) {
                                Box(pad) {
                                    PoolChatScreen(c, pchat, { explore = "cluster" },
                                        { mePage = "credits"; tab = Tab.Me },
                                        { mePage = "credits"; tab = Tab.Me },
                                        { pchat = it })
                                }
                            } else if (explore == "cluster" && c != null) {
                                // Giving to this pool stores it for GiveScreen and clears the old
                                // measurement, so TestScreen must measure again.
                                PoolClusterScreen(c, { explore = "" }, { pchat = null; explore = "chat" },
                                    { givePool = c; measured = null; ePage = "test"; tab = Tab.Earn })
                            } else {
                                ExploreScreen(home, { tab = Tab.Home }, { ePage = "path"; tab = Tab.Earn },
                                    { p -> cpool = p; explore = "cluster" })
                            }
                        }
                        // Organization homes show the balance on Earn. Only the "when" page
                        // reaches the normal Earn pages.
                        Tab.Earn -> if (home?.organization == true && ePage != "when") {
                            BalanceScreen(home!!) { ePage = "when" }
                        } else {
                            when (ePage) {
                                "earnings" -> EarningsScreen { ePage = "" }
                                "give" -> measured?.let {
                                    GiveScreen(it, { ePage = "" }, { ePage = "test" }, givePool,
                                        { mePage = "credits"; tab = Tab.Me })
                                } ?: LaunchedEffect(Unit) { ePage = "test" }
                                "path" -> PathScreen({ ePage = "" }, { ePage = "test" },
                                    { mePage = "credits"; tab = Tab.Me })
                                "test" -> TestScreen({ ePage = "path" }, { measured = it; ePage = "give" })
                                "when" -> WhenScreen { measured = null; ePage = "" }
                                else -> HelpScreen(device, { ePage = "earnings" }, { ePage = "path" },
                                    { ePage = "when" })
                            }
                        }
                        Tab.Me -> {
                            // This local back clears mePage and hides the route-level back inside
                            // this branch.
                            val back = { mePage = "" }
                            when (mePage) {
                                "language" -> LanguageScreen(back)
                                "experts" -> ExpertsScreen(home, cluster, careSec, back)
                                "account" -> AccountScreens(back)
                                "models" -> home?.let { OrgModelsScreen(it) { mePage = "" } }
                                "balance" -> home?.let { BalanceScreen(it) { mePage = "when" } }
                                "privacy" -> PrivacyScreen(back)
                                "updates" -> UpdatesScreen(back)
                                "me" -> MeScreen(home, device) { mePage = it }
                                "api" -> home?.let { AdminApiScreen(it) { mePage = "" } }
                                "chat" -> Box(pad) {
                                    // Empty lambdas: this chat has no history, voice or models
                                    // navigation.
                                    ChatScreen(home, chat, careful, {}, {}, {}, { chat = it },
                                        { s -> careSec += s; prefs.answerSeconds = careSec })
                                }
                                "when" -> WhenScreen(back)
                                "credits" -> CreditsScreen(back) { mePage = "account" }
                                "devices" -> DevicesScreen(home, back, { opened = it }, { adding = true })
                                "appearance" -> AppearanceScreen(back)
                                else -> if (home?.admin == true) {
                                    AdminMoreScreen(home!!) { mePage = it }
                                } else {
                                    MeScreen(home, device) { mePage = it }
                                }
                            }
                        }
                    }
                }
                // The bar and banner hide while the keyboard is up or a sub-page is open. Choosing
                // Chat resets it to its root page.
                if (!WindowInsets.isImeVisible && !inPage) {
                    BottomNav(tab, { t -> if (t == Tab.Chat) cPage = "chat"; tab = t },
                        Modifier.align(Alignment.BottomCenter)
                            .padding(start = 16.dp, end = 16.dp, bottom = 22.dp).catFloor(),
                        home?.organization == true, home?.admin == true)
                    if (!Edition.organization) {
                        UpdateBanner(Modifier.align(Alignment.TopCenter).statusBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
                if (!inPage) EdgeCatLayer(cat)
            }
        }
        }
        }
        // Drawn after the content in the outer box, so these sheets sit on top. Each slides up by
        // its full height.
        AnimatedVisibility(
            adding,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            // Scanning from the sheet sets back to "main", so leaving the scan returns to the app
            // and not to welcome.
            AddDeviceSheet(home, { adding = false },
                { adding = false; back = "main"; route = "scan" }, { adding = false })
        }
        // Looked up in the latest home. If the device leaves home the sheet hides, while opened
        // stays set.
        val shown = home?.devices?.firstOrNull { it.key == opened }
        AnimatedVisibility(
            shown != null,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            shown?.let { DeviceSheet(it, { opened = null }, { opened = null }) }
        }
        // Shown only to admins, so a person key set for a non-admin has no visible sheet.
        AnimatedVisibility(
            person != null && home?.admin == true,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            // Copied into locals so the null checks can smart-cast the delegated state values.
            val key = person
            val h = home
            if (key != null && h != null) PersonSheet(h, key) { person = null }
        }
        }
    }
}
