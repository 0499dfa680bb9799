package org.syravex.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.syravex.stubs.NodeStub
import java.io.File

/** The Home and Chat tabs through MainActivity and Shell, with the node stand-in in process. */
@RunWith(RobolectricTestRunner::class)
class HomeChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var node: NodeStub? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); node?.stop() }

    /** A home "Casa" of a laptop and this phone, running gemma-3-1b. */
    private fun launch(start: String) {
        val dir = tmp.newFolder()
        fun device(key: Char, name: String, os: String, platform: Int) = JSONObject().put("key", "$key".repeat(64))
            .put("name", name).put("os", os).put("platform", platform).put("memory", 8L shl 30)
        File(dir, "stub-node.json").writeText(JSONObject().put("key", "a".repeat(64)).put("home", "Casa")
            .put("homeKey", "b".repeat(64)).put("model", "gemma-3-1b").put("layers", 26)
            .put("members", JSONArray().put(device('c', "Laptop", "Linux", 1)).put(device('a', "Pixel", "Android", 4)))
            .put("stored", JSONArray().put(JSONObject().put("name", "gemma-3-1b").put("quant", "Q4_K_M")
                .put("bytes", 806_000_000L).put("done", true))).toString())
        node = NodeStub.start(data = dir)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("start", start))
    }
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun see(text: String, times: Int = 1) = compose.waitUntil(20_000) { count(text) == times }
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text)[0].performClick() }
    private fun scrollTap(text: String) { see(text); compose.onAllNodesWithText(text)[0].performScrollTo().performClick() }
    private fun press(description: String) {
        compose.waitUntil(10_000) { present(description) }
        compose.onNodeWithContentDescription(description).performClick()
    }
    private fun present(description: String) =
        compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
    /** Asks, then waits for the whole answer: the bar offers the voice again. */
    private fun ask(question: String, answer: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        press("Send")
        see(answer)
        compose.waitUntil(10_000) { present("Speak") }
    }

    @Test fun devicesShowOnTheRingAndThisPhoneOpens() {
        launch("home")
        see("2"); see("DEVICES · ALL ON")
        tap("This phone · Pixel")
        see("Processor")
    }

    @Test fun addSheetShowsACodeAndAKnockingDeviceJoins() {
        launch("add")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("EXPIRES IN", substring = true).fetchSemanticsNodes().isNotEmpty() }
        node!!.knock("Tablet")
        see("Tablet asks to join")
        tap("Let it in")
        see("Add a device", 0)
        see("3")
    }

    @Test fun aDeviceIsRemovedOnlyAfterTheSecondTap() {
        launch("device")
        tap("Remove from the home")
        tap("Tap again to remove it")
        see("Processor", 0)
        see("1")
        // This phone cannot leave by itself: the node's refusal shows on its sheet.
        tap("This phone · Pixel")
        tap("Remove from the home")
        tap("Tap again to remove it")
        see("This phone cannot remove itself.")
    }

    @Test fun meDevicesListsTheDevicesAndOpensOne() {
        launch("me/devices")
        see("Pixel · this phone")
        tap("Laptop")
        see("Processor")
    }

    @Test fun aQuestionAskedOnHomeIsAnsweredInChatAndKeptInHistory() {
        launch("home")
        see("Casa")
        ask("2 + 3", "2 + 3 is 5.")
        press("History")
        see("2 + 3")
    }

    @Test fun twoQuestionsMakeTwoConversationsThatOpenAgain() {
        launch("chat")
        ask("6 * 7", "6 * 7 is 42.")
        press("New chat")
        ask("9 - 4", "9 - 4 is 5.")
        press("History")
        tap("6 * 7")
        see("6 * 7 is 42."); see("9 - 4 is 5.", 0)
        press("History")
        tap("9 - 4")
        see("9 - 4 is 5."); see("6 * 7 is 42.", 0)
    }

    @Test fun aBlankQuestionIsNotSent() {
        // A blank phrase waits in Asking, as the voice page may leave it; the chat does not send it.
        Asking.pending = " "; Asking.now = true
        launch("chat")
        see("Ask your home.")
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Send").assertDoesNotExist()
        see("Ask your home.")
    }

    @Test fun aPhraseSaidToTheRecognizerBecomesAQuestion() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        launch("chat/voice")
        see("Listening")
        scenario!!.onActivity {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("3 * 4"))
            })
        }
        see("3 * 4 is 12.")
    }

    @Test fun aModelIsDownloadedThenTheStoredOneSwitchedBackTo() {
        launch("chat/models")
        see("gemma-3-1b", 2)
        scrollTap("llama-3.2-3b")
        see("llama-3.2-3b", 2)
        scrollTap("gemma-3-1b")
        see("gemma-3-1b", 2)
        // Careful answers: three tries, and how many agree.
        press("Careful answers")
        press("Back")
        see("YOUR HOME · CAREFUL")
        ask("1 + 1", "1 + 1 is 2.")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("3 OF 3 AGREE", substring = true).fetchSemanticsNodes().size == 1 }
    }
}
