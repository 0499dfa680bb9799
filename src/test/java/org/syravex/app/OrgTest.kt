package org.syravex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.syravex.stubs.KeyStoreStandIn
import org.syravex.stubs.NodeStub

/** Acme, given to the node stand-in by its data file, seen through MainActivity and Shell. */
abstract class OrgSteps {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var node: NodeStub? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); node?.stop() }

    /** Acme with its door; this phone is a [role] there, and already in when [joined]. */
    fun organization(role: String, joined: Boolean = true) {
        val org = tmp.newFile("org.json").apply {
            writeText("""{"name":"Acme","reserve":500000,"daily":20000,"doors":[{"name":"Acme Lab"}],
                "you":{"role":"$role","department":"Lab"},"people":[{"name":"Ada","role":"member","department":"Lab"}]}""")
        }
        node = NodeStub.start(Edition.apiPort, tmp.newFolder(), org).apply { admitAfterMs = 1 }
        if (joined) joinCluster(knockDoor(listDoors().first().key).getOrThrow(), "Phone") {}
    }

    fun launch(start: String? = null) {
        val app: Application = RuntimeEnvironment.getApplication()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { start?.let { putExtra("start", it) } })
    }

    fun see(text: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String) { see(text); compose.onAllNodesWithText(text, substring = true)[0].shown().performClick() }

    fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
}

@RunWith(RobolectricTestRunner::class)
class OrgTest : OrgSteps() {
    @Test fun organizationHomeIsElsewhereInTheHomeEdition() {
        organization("member")
        launch("home")
        see("This is an organization's AI.")
    }
}

/** Runs only in the organization build (mvn -Porganization). */
@RunWith(RobolectricTestRunner::class)
class OrgEditionTest : OrgSteps() {
    @Test fun doorIsJoined() {
        organization("member", joined = false)
        launch()
        tap("Join with this phone")
        see("JOINED", 20_000)
    }

    @Test fun memberSeesTheBalanceAndAsksForMore() {
        organization("member")
        launch("earn")
        see("20 000")
        tap("Ask for more tokens")
        compose.onNode(hasSetTextAction()).performTextInput("A long report")
        tap("Ask for 5 000 tokens")
        see("You asked for 5 000 tokens")
    }

    @Test fun administratorGivesTokensAndSavesADepartment() {
        organization("admin")
        askForMore(5_000, "A long report")
        launch("home")
        see("500k")
        tap("5 000 ·")
        tap("1.0k")
        tap("Give 1.0k tokens")
        see("499k")
        compose.onNode(hasSetTextAction()).shown().performTextReplacement("Legal")
        tap("Save the department")
        see("ACME · LEGAL")
    }

    @Test fun administratorOpensTheLanApi() {
        KeyStoreStandIn.install()
        organization("admin")
        launch("me/api")
        see("Open on the network")
        compose.onNodeWithContentDescription("Open on the network").performClick()
        see("om-")
    }
}
