package org.syravex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.syravex.stubs.CentreStub
import org.syravex.stubs.KeyStoreStandIn
import org.syravex.stubs.NodeStub

/** The Explore and Earn tabs' jobs through MainActivity and Shell, with the stand-ins in process. */
@RunWith(RobolectricTestRunner::class)
class ExploreEarnTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var centre: CentreStub
    private val nodes = mutableListOf<NodeStub>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        KeyStoreStandIn.install()
        centre = CentreStub.start()
        System.setProperty("syravex.centre", centre.api)
    }

    @After fun stop() { scenario?.close(); nodes.forEach { it.stop() }; centre.stop(); System.clearProperty("syravex.centre") }

    private fun node(port: Int) = NodeStub.start(port, tmp.newFolder()).also { nodes += it }
    private fun state(n: NodeStub) = JSONObject(URL(n.base + "/stub/state").readText())
    private fun launch(start: String) {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("start", start))
    }
    private fun all(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes()
    private fun see(text: String) = compose.waitUntil(20_000) { all(hasText(text, substring = true)).isNotEmpty() }
    private fun tap(m: SemanticsMatcher) {
        compose.waitUntil(20_000) { compose.onAllNodes(m and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    private fun signIn() {
        Account.sendCode("ada@example.org").getOrThrow()
        Account.signInWithCode(app, "ada@example.org", centre.codeFor("ada@example.org")!!).getOrThrow()
    }
    /** The pool names shown, top to bottom. */
    private fun shown(): List<String> = listOf("Alder Macs", "Birch Phones", "Cedar Mixed")
        .mapNotNull { n -> all(hasText(n)).firstOrNull()?.let { n to it.positionInRoot.y } }.sortedBy { it.second }.map { it.first }

    @Test fun poolsSortAndFilter() {
        launch("explore")
        see("Cedar Mixed")
        see("24 DEVICES · 12.0 TOK/S · ESTIMATED ·")     // with its time from here
        assertEquals(listOf("Alder Macs", "Birch Phones", "Cedar Mixed"), shown())
        tap("Cheapest"); compose.waitForIdle()
        assertEquals(listOf("Birch Phones", "Cedar Mixed", "Alder Macs"), shown())
        tap("Most devices"); compose.waitForIdle()
        assertEquals(listOf("Birch Phones", "Cedar Mixed", "Alder Macs"), shown())
        tap("Macs"); compose.waitForIdle()
        assertEquals(listOf("Alder Macs"), shown())
        tap("All"); tap("Model ▾"); compose.waitForIdle()
        assertEquals(listOf("Cedar Mixed"), shown())
    }

    @Test fun poolChatAnswersChargesAndOpensItsProof() {
        signIn()
        // The centre stand-in answers unpaid; only a test puts credits on the account.
        centre.addCredits("ada@example.org", 20.0)
        launch("explore")
        tap("Birch Phones")
        tap("Chat with this cluster")
        compose.onNode(hasSetTextAction()).performTextReplacement("What is a pool?")
        tap(hasContentDescription("Send"))
        see("PAID")
        assertTrue(Account.credits(app).getOrThrow().second.any { it.why == "Answer from Birch Phones" })
        tap(hasText("PAID"))
        see("How this answer")
        see("It cost you")
    }

    @Test fun aRefusedPoolAskShowsWhyAndKeepsTheQuestion() {
        signIn()
        launch("explore")
        tap("Birch Phones")
        tap("Chat with this cluster")
        compose.onNode(hasSetTextAction()).performTextReplacement("What is a pool?")
        tap(hasContentDescription("Send"))
        see("Your credits do not cover this question.")
        see("Recharge")
        assertEquals(listOf("user"), Chats.all.first().said.map { it.role })
    }

    @Test fun pricesAndSpeedsPrintTheirFigures() {
        assertEquals(listOf("1234", "2.5", "3", "0.0004", "0"), listOf(1234.4, 2.50, 3.0, 0.0004, 0.0).map(::credits))
        assertEquals("12.0 TOK/S · MEASURED", speedOf(PoolCluster("p", "P", "phones", "m", "r", 1.0, tokensPerSecond = 12.0, speedIs = "measured")))
        assertEquals("Llama 3.2 3B", "llama-3.2-3b".titled())
    }

    @Test fun speedTestMeasuresAndLeadsToGive() {
        launch("earn/test")
        tap("Next: give")
        see("GIVE THIS PHONE")
        see(" ms")
    }

    @Test fun givingJoinsTheGiverShowsThePoolAndStops() {
        signIn()
        val giver = node(7601)
        launch("explore")
        tap("Birch Phones")
        tap("Give my phone to it")
        tap("Next: give")
        tap("Give")
        see("GIVING TO")
        assertEquals("Birch Phones", state(giver).getString("home"))
        assertTrue(state(giver).getBoolean("pool"))
        tap("Stop giving")
        compose.waitUntil(20_000) { all(hasText("Stop giving")).isEmpty() }
        assertFalse(Giver.on(app))
    }

    @Test fun whenSendsTheNodeANewBudgetPausedWhileARuleIsUnmet() {
        val home = node(7600)
        launch("earn")
        see("Not giving")                                      // the Earn root tells whether it helps now
        tap("When it helps")
        tap("75%")
        compose.waitUntil(20_000) { state(home).optLong("lent") == Rules.gives(app, 2) }
        assertTrue(state(home).getBoolean("paused"))           // the host is not charging
        tap(hasContentDescription("While charging"))
        tap(hasContentDescription("On Wi-Fi"))
        compose.waitUntil(20_000) { !state(home).getBoolean("paused") }
    }
}
