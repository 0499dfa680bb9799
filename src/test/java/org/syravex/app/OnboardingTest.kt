package org.syravex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.syravex.stubs.NodeStub
import java.io.File

/** A new install's ways in, through MainActivity and Shell, with the node stand-in in process. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var node: NodeStub? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); node?.stop() }

    private fun launch(start: String? = null, org: File? = null) {
        node = NodeStub.start(data = tmp.newFolder(), org = org)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { start?.let { putExtra("start", it) } })
    }
    private fun see(text: String, ms: Long = 15_000) = try {
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) { throw AssertionError("no \"$text\" on\n" + compose.onAllNodes(isRoot())[0].printToString()) }
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text, substring = true)[0].performClick() }

    @Test fun personalHomeIsNamedGetsItsBrainAndOpens() {
        launch()
        tap("Start my home")
        tap("Continue")
        see("Give your home a name.")
        assertEquals("", Brain.home()?.name.orEmpty())
        compose.onNode(hasSetTextAction()).performTextInput("Casa")
        tap("Continue")
        see("Choose its brain.")
        // Back to the name, which now renames the home it shows.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("Casa")).fetchSemanticsNodes().isNotEmpty() }
        tap("Continue")
        tap("GET · ")
        see("READY", 20_000)
        tap("Continue")
        tap("Allow")
        see("Casa")
        assertTrue(Prefs(app).settled)
    }

    @Test fun scannedCodeOfAnotherHomeShowsSignsThenJoins() {
        launch()
        tap("Scan a code")
        compose.onNode(hasSetTextAction()).performTextInput("not a code")
        tap("Join")
        see("That is not a Syravex join code.")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        node!!.admitAfterMs = 0
        // The camera hands back a picture of the other home's QR code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Take a picture of the code").performClick()
        val bits = QRCodeWriter().encode(node!!.foreignTicket("Lake"), BarcodeFormat.QR_CODE, 300, 300)
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
            setPixels(IntArray(300 * 300) { if (bits[it % 300, it / 300]) -0x1000000 else -1 }, 0, 300, 0, 0, 300, 300)
        }
        scenario!!.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        }
        see("Compare these signs.")
        node!!.answer(true)
        see("Lake")
        tap("Continue")
        compose.waitUntil(5_000) { Prefs(app).settled }
    }

    @Test fun organizationDoorIsJoined() {
        val org = tmp.newFile("org.json").apply { writeText("""{"name":"Acme","doors":[{"name":"Acme Lab"}]}""") }
        launch(org = org)
        tap("FOR AN ORGANIZATION")
        tap("Join with this phone")
        see("Show your")
        see("Acme", 20_000)
        compose.waitUntil(20_000) { compose.onAllNodesWithText("JOINED", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun uzbekChangesTheWords() {
        launch("me/language")
        tap("O‘zbekcha")
        see("Til")
        compose.onNodeWithText("Language").assertDoesNotExist()
    }
}
