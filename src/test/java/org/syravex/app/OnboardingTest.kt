package org.syravex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new install's ways in, through MainActivity and Shell, with the node stand-in in process. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : Steps() {
    @Test fun personalHomeIsNamedGetsItsBrainAndOpens() {
        node()
        launch()
        tap("Start my home")
        tap("Continue")
        see("Give your home a name.")
        // orEmpty treats "no home yet" and "an unnamed home" alike.
        assertEquals("", Brain.home()?.name.orEmpty())
        type("Casa")
        tap("Continue")
        see("Choose its brain.")
        // Back to the name, which now renames the home it shows.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waits for the field to show the name kept from before, not merely for the screen to
        // change.
        until("the name field with Casa") { all(hasSetTextAction() and hasText("Casa")).isNotEmpty() }
        tap("Continue")
        // A substring match, so the button is found whatever follows "GET · ".
        tap("GET · ")
        see("READY")
        tap("Continue")
        tap("Allow")
        see("Casa")
        assertTrue(Prefs(app).settled)
    }

    @Test fun scannedCodeOfAnotherHomeShowsSignsThenJoins() {
        val node = node()
        launch()
        tap("Scan a code")
        type("not a code")
        tap("Join")
        see("That is not a Syravex join code.")
        // Clears the field the refused text left behind.
        type("")
        node.admitAfterMs = 0
        // The camera hands back a picture of the other home's QR code. The reader cannot make out about one
        // code in a hundred, each with a new random part; then a picture is taken again, as the screen asks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // At most three pictures. The loop stops at the first one the reader makes out.
        for (picture in 1..3) {
            tap(hasContentDescription("Take a picture of the code"))
            // A new ticket on each round, so a code that could not be read is not tried again.
            val bits = QRCodeWriter().encode(node.foreignTicket("Lake"), BarcodeFormat.QR_CODE, 300, 300)
            val shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
                // Pixel index it maps to column it % 300 and row it / 300; for example, 301 is (1,
                // 1), and a set bit there becomes black.
                setPixels(IntArray(300 * 300) { if (bits[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 0, 300, 0, 0, 300, 300)
            }
            scenario!!.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                // Answers the camera request the tap started, passing the bitmap as the "data"
                // extra with RESULT_OK.
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
            }
            compose.waitForIdle()
            // count does not wait, which is why waitForIdle comes first.
            if (count("No code in that picture") == 0) break
        }
        see("Compare these signs.")
        node.answer(true)
        see("Lake")
        tap("Continue")
        compose.waitUntil(5_000) { Prefs(app).settled }
    }

    @Test fun organizationDoorIsJoined() {
        val org = tmp.newFile("org.json").apply { writeText("""{"name":"Acme","doors":[{"name":"Acme Lab"}]}""") }
        node(org = org)
        launch()
        tap("FOR AN ORGANIZATION")
        tap("Join with this phone")
        see("Show your")
        see("Acme")
        see("JOINED")
    }

    @Test fun uzbekChangesTheWords() {
        node()
        launch("me/language")
        tap("O‘zbekcha")
        see("Til")
        // After the switch, no node reads "Language" any more.
        compose.onNodeWithText("Language").assertDoesNotExist()
    }
}
