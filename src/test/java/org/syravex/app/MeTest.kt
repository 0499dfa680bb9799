package org.syravex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syravex.design.SyravexTokens

/** The Me tab's jobs through MainActivity and Shell, with the centre stand-in in process. */
@RunWith(RobolectricTestRunner::class)
class MeTest : Steps() {
    private val email = "ada@example.org"

    @Before fun start() = startCentre()

    /** Signs this phone in as the app does; [device] signs in another device straight at the centre. */
    private fun signIn(device: String? = null) {
        // A fresh code is sent on each call because the centre drops a code once it has signed
        // someone in, so calling signIn twice still works.
        Account.sendCode(email).getOrThrow()
        // The else branch posts straight to the centre with a device name. That adds a second
        // session under the same account without touching this phone's tokens.
        if (device == null) Account.signInWithCode(app, email, centre.codeFor(email)!!).getOrThrow()
        else Account.call("POST", "/sign-in/code", JSONObject().put("email", email).put("code", centre.codeFor(email)).put("device", device))
    }

    @Test fun emailCodeSignsInAfterTheCentreRefusesAWrongCode() {
        launch("me/account")
        tap("Send the code")           // an empty address is not sent, so the centre refuses nothing
        // The check below does not wait, so this pause gives a refusal time to appear before its
        // absence is asserted.
        Thread.sleep(300)
        assertTrue(all(hasText("That is not an e-mail address.")).isEmpty())
        type(email)
        tap("Send the code")
        see("A code went to $email.")
        // Any string that differs from the mailed code is refused. A wrong try does not use up the
        // code, so the real code still signs in afterwards.
        type("12345x")
        // exact keeps this from matching "Sign in with GitHub".
        tap("Sign in", exact = true)
        see("That code is not right")
        type(centre.codeFor(email)!!)
        tap("Sign in", exact = true)
        // Once the sign-in succeeds, the account screen lists this phone's own session.
        see("This phone")
        see(email)
        assertTrue(Account.signedIn(app))
    }

    @Test fun anotherSessionIsSignedOut() {
        signIn()
        signIn(device = "Laptop")
        launch("me/account")
        // exact matches only a node whose whole text is "Laptop", not the confirmation message
        // that mentions it.
        see("Laptop", exact = true)
        // tap clicks the first enabled control whose whole text is "Sign out".
        tap("Sign out", exact = true)
        see("Laptop is signed out.")
        // times = 0 waits up to 15 s until no node reads exactly "Laptop".
        see("Laptop", exact = true, times = 0, ms = 15_000)
        // The centre's /me lists only sessions that have not ended, so 1 means just this phone is
        // left.
        assertEquals(1, Account.me(app).getOrThrow().sessions.size)
    }

    @Test fun githubSignInComesBackThroughTheLink() {
        launch("me/account")
        tap("Sign in with GitHub")
        // Robolectric records the browser intent instead of opening it, and nextStartedActivity
        // takes it off that record.
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The browser's part: the centre's page answers with the link back to the app.
        val answer = (URL(page.data.toString()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val link = Uri.parse(answer.getHeaderField("Location"))
        // The activity is closed and relaunched with the link as its intent data, the way a
        // browser hands the link back.
        close()
        launch("me/account", link)
        see("you@github.example")
        see("This phone")
    }

    @Test fun creditsShowTheBalanceAndLedger() {
        launch("me/credits")
        tap("Sign in", exact = true)
        see("Send the code")
        signIn()
        centre.addCredits(email, 25.0)
        see(email)
        // Going back and reopening Credits makes the screen load the balance that was just booked.
        tap(hasContentDescription("Back"))
        tap("Credits", exact = true)
        see("25", exact = true)
        see("Credits added")
        see("+25", exact = true)
    }

    @Test fun dayAppearanceChangesTheColours() {
        launch("me/appearance")
        tap("Dark", exact = true)
        compose.waitUntil(5_000) { Ink.bg == SyravexTokens.dark.bg }
        tap("Day", exact = true)
        compose.waitUntil(5_000) { Ink.bg == SyravexTokens.light.bg }
        // Without this check, the two waits above could pass even if the colours never changed.
        assertNotEquals(SyravexTokens.dark.bg, SyravexTokens.light.bg)
        assertEquals("day", app.getSharedPreferences("syravex", Context.MODE_PRIVATE).getString("theme", null))
    }

    @Test fun updateIsFoundDownloadedAndHandedToTheInstaller() {
        launch("me/updates")
        see("→ 0.1.990")
        tap("Download", exact = true)
        // tap waits until Install is enabled, which happens once the download has finished.
        tap("Install", exact = true)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.data.toString().endsWith("syravex-0.1.990.apk"))
    }

    @Test fun updateBannerShowsOnTheMainScreenUntilLater() {
        launch("me")
        see("A new Syravex is ready")
        // Beside "Later", the main button has room on screen, and it asks for the install permission.
        compose.onNode(hasText("Allow updates") and hasClickAction()).assertIsDisplayed().assertWidthIsAtLeast(100.dp)
        tap("Allow updates", exact = true)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        tap("Later", exact = true)
        // Waits up to 5 s for the banner to disappear after Later.
        see("A new Syravex is ready", times = 0, ms = 5_000)
    }
}
