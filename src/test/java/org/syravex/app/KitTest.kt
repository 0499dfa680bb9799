package org.syravex.app

import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syravex.design.SyravexTokens

/** The kit's own rules: words through Tr, colours through Theme, the tabs per edition and role. */
@RunWith(RobolectricTestRunner::class)
// The kit's content waits on no IO: the rule's eager default dispatcher shows each state the test writes at once.
class KitTest : Steps(EmptyCoroutineContext) {
    private var shown: ActivityScenario<ComponentActivity>? = null

    // The state is put back and its change delivered before the test ends: a write left undelivered
    // when the main looper is reset would keep later compositions from ever settling.
    @After fun stop() {
        Tr.use(app, "en"); Theme.choice = "system"; Theme.systemDay = false
        shadowOf(Looper.getMainLooper()).idle()
        shown?.close()
    }

    private fun show(content: @Composable () -> Unit) {
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
        shown = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
    }

    @Test fun textSaysTheChosenLanguage() {
        show {
            Text("Back")
            Text(buildAnnotatedString { append("Back"); withStyle(SpanStyle(color = Color.Red)) { append("Start my home") } })
        }
        compose.onNodeWithText("Back").assertExists()
        Tr.use(app, "uz")
        compose.onNodeWithText("Orqaga").assertExists()
        compose.onNodeWithText("OrqagaUyimni boshlash").assertExists()
    }

    @Test fun inkFollowsTheAppearance() {
        Theme.choose(app, "day")
        assertEquals(SyravexTokens.light.bg, Ink.bg)
        Theme.choose(app, "dark")
        assertEquals(SyravexTokens.dark.text1, Ink.text1)
        Theme.choose(app, "system"); Theme.systemDay = true
        assertEquals(SyravexTokens.light.turquoise, Ink.accent)
    }

    @Test fun bottomNavNamesTabsPerEditionAndRole() {
        var organization by mutableStateOf(false)
        var admin by mutableStateOf(false)
        var tab by mutableStateOf(Tab.Home)
        show { BottomNav(tab, { tab = it }, organization = organization, admin = admin) }
        tap("EXPLORE", exact = true)
        compose.onNodeWithText("EXPLORE").assertIsSelected()
        organization = true
        compose.onNodeWithText("MODELS").assertExists()
        compose.onNodeWithText("BALANCE").assertExists()
        admin = true
        listOf("OVERVIEW", "COMPUTERS", "PEOPLE", "LIMITS", "MORE").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
