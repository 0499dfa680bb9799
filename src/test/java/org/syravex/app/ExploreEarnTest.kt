package org.syravex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.syravex.stubs.NodeStub

/** The Explore and Earn tabs' jobs through MainActivity and Shell, with the stand-ins in process. */
@RunWith(RobolectricTestRunner::class)
class ExploreEarnTest : Steps() {
    @Before fun start() = startCentre()

    private fun state(n: NodeStub) = JSONObject(URL(n.base + "/stub/state").readText())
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
        tap("Cheapest", exact = true); compose.waitForIdle()
        assertEquals(listOf("Birch Phones", "Cedar Mixed", "Alder Macs"), shown())
        tap("Most devices", exact = true); compose.waitForIdle()
        assertEquals(listOf("Birch Phones", "Cedar Mixed", "Alder Macs"), shown())
        tap("Macs", exact = true); compose.waitForIdle()
        assertEquals(listOf("Alder Macs"), shown())
        tap("All", exact = true); tap("Model ▾", exact = true); compose.waitForIdle()
        assertEquals(listOf("Cedar Mixed"), shown())
    }

    /** Opens Birch Phones' chat from Explore and asks it one question. */
    private fun askBirchPhones() {
        launch("explore")
        tap("Birch Phones", exact = true)
        tap("Chat with this cluster", exact = true)
        type("What is a pool?")
        tap(hasContentDescription("Send"))
    }

    @Test fun poolChatAnswersChargesAndOpensItsProof() {
        signIn()
        // The centre stand-in answers unpaid; only a test puts credits on the account.
        centre.addCredits("ada@example.org", 20.0)
        askBirchPhones()
        see("PAID")
        assertTrue(Account.credits(app).getOrThrow().second.any { it.why == "Answer from Birch Phones" })
        tap(hasText("PAID"))
        see("How this answer")
        see("It cost you")
    }

    @Test fun aRefusedPoolAskShowsWhyAndKeepsTheQuestion() {
        signIn()
        askBirchPhones()
        see("Your credits do not cover this question.")
        assertEquals(listOf("user"), Chats.all.first().said.map { it.role })
        tap("Recharge", exact = true)
        see("BALANCE")                                         // the Me tab's credits page
    }

    @Test fun pricesAndSpeedsPrintTheirFigures() {
        assertEquals(listOf("1234", "2.5", "3", "0.0004", "0"), listOf(1234.4, 2.50, 3.0, 0.0004, 0.0).map(::credits))
        assertEquals("12.0 TOK/S · MEASURED", speedOf(PoolCluster("p", "P", "phones", "m", "r", 1.0, tokensPerSecond = 12.0, speedIs = "measured")))
        assertEquals("Llama 3.2 3B", "llama-3.2-3b".titled())
    }

    @Test fun speedTestMeasuresAndLeadsToGive() {
        launch("earn/test")
        tap("Next: give", exact = true)
        see("GIVE THIS PHONE")
        see(" ms")
    }

    @Test fun givingJoinsTheGiverShowsThePoolAndStops() {
        signIn()
        val giver = node(7601)
        launch("explore")
        tap("Birch Phones", exact = true)
        tap("Give my phone to it", exact = true)
        tap("Next: give", exact = true)
        tap("Give", exact = true)
        see("GIVING TO")
        assertEquals("Birch Phones", state(giver).getString("home"))
        assertTrue(state(giver).getBoolean("pool"))
        tap("Stop giving", exact = true)
        compose.waitUntil(20_000) { all(hasText("Stop giving")).isEmpty() }
        assertFalse(Giver.on(app))
    }

    @Test fun whenSendsTheNodeANewBudgetPausedWhileARuleIsUnmet() {
        val home = node(Edition.apiPort)
        val cm = app.getSystemService(ConnectivityManager::class.java)       // the phone is on Wi-Fi
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        launch("earn")
        see("Not giving")                                      // the Earn root tells whether it helps now
        tap("When it helps", exact = true)
        tap("75%", exact = true)
        compose.waitUntil(20_000) { state(home).optLong("lent") == Rules.gives(app, 2) }
        assertTrue(state(home).getBoolean("paused"))           // the phone is not charging, its one unmet rule
        tap(hasContentDescription("While charging"))           // so this one budget carries no pause
        compose.waitUntil(20_000) { !state(home).getBoolean("paused") }
    }
}
