/*
 * Runs the Home and Chat screens end to end under Robolectric, with a NodeStub fed from a JSON
 * file in a fresh temporary folder. Before each test, casa writes that file (a home of two members
 * and one stored model) and only then hands the folder to node, so every test starts from the same
 * home. Each test opens one route with launch, then taps, types and checks visible text through
 * the Steps helpers. The helpers here only narrow those helpers to whole text and content
 * descriptions.
 */
package org.syravex.app

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.syravex.stubs.NodeStub

/** The Home and Chat tabs through MainActivity and Shell, with the node stand-in in process. */
@RunWith(RobolectricTestRunner::class)
class HomeChatTest : Steps() {
    /**
     * Set by casa for each test; only the add-sheet test uses it, to have a device knock.
     */
    private lateinit var node: NodeStub

    /** A home "Casa" of a laptop and this phone, running gemma-3-1b. */
    @Before fun casa() {
        val dir = tmp.newFolder()
        // Each key is the given letter repeated 64 times, and memory is 8 shl 30 = 8,589,934,592
        // bytes.
        fun device(key: Char, name: String, os: String, platform: Int) = JSONObject().put("key", "$key".repeat(64))
            .put("name", name).put("os", os).put("platform", platform).put("memory", 8L shl 30)
        // The node's own key repeats 'a' like the Pixel member's key, and the tests expect Pixel
        // as this phone; two members make the "2" on the ring.
        File(dir, "stub-node.json").writeText(JSONObject().put("key", "a".repeat(64)).put("home", "Casa")
            .put("homeKey", "b".repeat(64)).put("model", "gemma-3-1b").put("layers", 26)
            .put("members", JSONArray().put(device('c', "Laptop", "Linux", 1)).put(device('a', "Pixel", "Android", 4)))
            .put("stored", JSONArray().put(JSONObject().put("name", "gemma-3-1b").put("quant", "Q4_K_M")
                .put("bytes", 806_000_000L).put("done", true))).toString())
        node = node(data = dir)
    }
    /** Here a text shows whole, [times] times. */
    private fun shows(text: String, times: Int = 1) = see(text, exact = true, times = times)
    private fun press(description: String) = tap(hasContentDescription(description))
    /**
     * Unlike shows, this never fails when nothing matches, so it can serve as a wait condition.
     */
    private fun present(description: String) = all(hasContentDescription(description)).isNotEmpty()
    /** Asks, then waits for the whole answer: the bar offers the voice again. */
    private fun ask(question: String, answer: String) {
        type(question)
        press("Send")
        shows(answer)
        // Without this wait, the next step could run while the answer is still streaming.
        compose.waitUntil(10_000) { present("Speak") }
    }

    @Test fun devicesShowOnTheRingAndThisPhoneOpens() {
        launch("home")
        shows("2"); shows("DEVICES · ALL ON")
        tap("This phone · Pixel", exact = true)
        shows("Processor")
    }

    @Test fun addSheetShowsACodeAndAKnockingDeviceJoins() {
        launch("add")
        see("EXPIRES IN")
        node.knock("Tablet")
        shows("Tablet asks to join")
        tap("Let it in", exact = true)
        // Letting the device in closes the sheet and raises the count from 2 to 3.
        shows("Add a device", 0)
        shows("3")
    }

    @Test fun aDeviceIsRemovedOnlyAfterTheSecondTap() {
        launch("device")
        tap("Remove from the home", exact = true)
        tap("Tap again to remove it", exact = true)
        // Only the second tap removes the device: the sheet closes and the count falls from 2 to
        // 1.
        shows("Processor", 0)
        shows("1")
        // This phone cannot leave by itself: the node's refusal shows on its sheet.
        tap("This phone · Pixel", exact = true)
        tap("Remove from the home", exact = true)
        tap("Tap again to remove it", exact = true)
        shows("This phone cannot remove itself.")
    }

    @Test fun meDevicesListsTheDevicesAndOpensOne() {
        launch("me/devices")
        shows("Pixel · this phone")
        tap("Laptop", exact = true)
        shows("Processor")
    }

    @Test fun aQuestionAskedOnHomeIsAnsweredInChatAndKeptInHistory() {
        launch("home")
        shows("Casa")
        ask("2 + 3", "2 + 3 is 5.")
        press("History")
        shows("2 + 3")
    }

    @Test fun backOnTheHomeTabClosesTheAppAfterHistoryWasOpened() {
        launch("home")
        tap("History", exact = true)
        until("history") { present("New chat") }
        tap("HOME", exact = true)
        shows("Casa")
        // Back is sent straight to the dispatcher; the app must finish rather than return to
        // History.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test fun twoQuestionsMakeTwoConversationsThatOpenAgain() {
        launch("chat")
        ask("6 * 7", "6 * 7 is 42.")
        press("New chat")
        ask("9 - 4", "9 - 4 is 5.")
        press("History")
        tap("6 * 7", exact = true)
        // A count of 0 checks that the other conversation's answer is absent, so each conversation
        // opens only its own.
        shows("6 * 7 is 42."); shows("9 - 4 is 5.", 0)
        press("History")
        tap("9 - 4", exact = true)
        shows("9 - 4 is 5."); shows("6 * 7 is 42.", 0)
    }

    @Test fun aBlankQuestionIsNotSent() {
        // A blank phrase waits in Asking, as the voice page may leave it; the chat does not send it.
        Asking.pending = " "; Asking.now = true
        launch("chat")
        shows("Ask your home.")
        type("   ")
        // Blank text offers no Send button at all, so the check is on its absence rather than on a
        // disabled state.
        compose.onNodeWithContentDescription("Send").assertDoesNotExist()
        shows("Ask your home.")
    }

    @Test fun aPhraseSaidToTheRecognizerBecomesAQuestion() {
        // The permission and on-device recognition are set before launch, so the voice page finds
        // them when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        launch("chat/voice")
        shows("Listening")
        scenario!!.onActivity {
            // The shadow hands the recognizer one result, as if the phrase was heard; the answer
            // below shows it was asked.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("3 * 4"))
            })
        }
        shows("3 * 4 is 12.")
    }

    @Test fun aModelIsDownloadedThenTheStoredOneSwitchedBackTo() {
        launch("chat/models")
        // The model name shows in two places at once on this page.
        shows("gemma-3-1b", 2)
        tap("llama-3.2-3b", exact = true)
        shows("llama-3.2-3b", 2)
        tap("gemma-3-1b", exact = true)
        shows("gemma-3-1b", 2)
        // Careful answers: three tries, and how many agree.
        press("Careful answers")
        press("Back")
        shows("YOUR HOME · CAREFUL")
        ask("1 + 1", "1 + 1 is 2.")
        // Waits up to 5 s for a single agreement line after the three careful tries.
        see("3 OF 3 AGREE", times = 1, ms = 5_000)
    }
}
