package org.syravex.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.syravex.stubs.CentreStub
import org.syravex.stubs.KeyStoreStandIn
import org.syravex.stubs.NodeStub

/** The tests' shared steps: MainActivity at a start path, the stand-ins in process, and waiting taps. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
abstract class Steps(effects: CoroutineContext = StandardTestDispatcher()) {
    // Effects resume on the test's main thread, as on a phone: the rule's default dispatcher is unconfined,
    // so a LaunchedEffect coming back from withContext(Dispatchers.IO) would go on, and recompose, on an IO thread.
    @get:Rule val compose = createEmptyComposeRule(effects)
    @get:Rule val tmp = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    var scenario: ActivityScenario<MainActivity>? = null
    lateinit var centre: CentreStub
    private val nodes = mutableListOf<NodeStub>()

    @After fun stopSteps() {
        close()
        nodes.forEach { it.stop() }
        if (::centre.isInitialized) { centre.stop(); System.clearProperty("syravex.centre") }
    }

    /** MainActivity at [start] (Shell's path; none: where a new install begins), opened by [link] if given. */
    fun launch(start: String? = null, link: Uri? = null) {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link).apply { start?.let { putExtra("start", it) } })
    }
    fun close() { scenario?.close(); scenario = null }

    /** The centre stand-in as Account.API, with the key store stand-in. */
    fun startCentre() {
        KeyStoreStandIn.install()
        centre = CentreStub.start()
        System.setProperty("syravex.centre", centre.api)
    }
    fun node(port: Int = Edition.apiPort, org: File? = null, data: File = tmp.newFolder()) = NodeStub.start(port, data, org).also { nodes += it }

    fun all(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes()
    fun count(text: String, exact: Boolean = false) = compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().size

    /** Waits for [done]; a timeout names [what] and prints the screen. */
    fun until(what: String, ms: Long = 20_000, done: () -> Boolean) = try { compose.waitUntil(ms, done) } catch (e: ComposeTimeoutException) {
        throw AssertionError("no $what on\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    /** Waits until [text] shows, or shows exactly [times] times (0: until it is gone); [exact]: the whole text. */
    fun see(text: String, exact: Boolean = false, times: Int = -1, ms: Long = 20_000) =
        until(if (times < 0) "\"$text\"" else "$times × \"$text\"", ms) { count(text, exact).let { if (times < 0) it > 0 else it == times } }

    /** Waits for an enabled control that [m] matches and clicks it (wherever it is scrolled to). */
    fun tap(m: SemanticsMatcher) {
        val control = m and hasClickAction() and isEnabled()
        until("control $m") { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(control)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    fun tap(text: String, exact: Boolean = false) = tap(hasText(text, substring = !exact))

    /** Waits for the text field and puts [text] in it. */
    fun type(text: String) {
        until("text field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
    }
}
