package org.syravex.app

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithContentDescription
import java.io.File
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.syravex.stubs.installNodeLauncher

/** What runs by itself once the app is up: NodeService with its node and tick, and the edge cat. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : Steps() {
    private fun await(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(250) }
    }

    /** The service starts the node stand-in as its child; its next tick sends the rules' budget and records work. */
    @Test(timeout = 120_000) fun serviceRunsTheNodeAndTicks() {
        startCentre()
        val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = lib.path
        installNodeLauncher(lib)
        val service = Robolectric.buildService(NodeService::class.java).create().startCommand(0, 1)
        try {
            await(60_000) { fetchHome() != null }
            createHome("Casa").getOrThrow()
            // The first tick ran before the node answered; the next one, 30 s after it, reaches it.
            await(45_000) {
                JSONObject(URL("$API/stub/state").readText()).optLong("lent") > 0 &&
                    app.getSharedPreferences("work", Context.MODE_PRIVATE).contains("last_tokens")
            }
            val lent = JSONObject(URL("$API/stub/state").readText()).getLong("lent")
            assertEquals(readDevice(app).memoryBytes * Rules.SHARES[Rules.level(app)] / 100, lent)
            // owner_active follows whether the app is shown.
            val owner = File(app.filesDir, "syravex/owner_active")
            assertEquals("1", owner.readText())
            launch("home")
            assertEquals("0", owner.readText())
            close()
            assertEquals("1", owner.readText())
        } finally {
            service.destroy()
            // The node stand-in, the service's child, has ended once its port is free for the next test's node.
            await(10_000) { runCatching { Socket("127.0.0.1", Edition.apiPort).close() }.isFailure }
        }
    }

    /** A round still running when the service is destroyed ends without taking the locks again. */
    @Test(timeout = 60_000) fun aRoundEndingAfterDestroyLeavesNoLockHeld() {
        startCentre()
        val me = JSONObject().put("key", "a".repeat(64)).put("name", "Pixel")
        node(data = tmp.newFolder().also { File(it, "stub-node.json").writeText(JSONObject().put("key", "a".repeat(64))
            .put("home", "Casa").put("model", "gemma-3-1b").put("layers", 26).put("members", JSONArray().put(me)).toString()) })
        val service = Robolectric.buildService(NodeService::class.java).create().startCommand(0, 1)
        fun wifi() = NodeService::class.java.getDeclaredField("wifi").apply { isAccessible = true }.get(service.get()) as WifiManager.WifiLock?
        // This phone holds the model's layers, so its first round holds the Wi-Fi lock.
        await(20_000) { wifi()?.isHeld == true }
        service.destroy()
        // The last step of a round that was still fetching the home.
        NodeService::class.java.getDeclaredMethod("keepAwake", Boolean::class.java).apply { isAccessible = true }.invoke(service.get(), true)
        assertFalse(wifi()!!.isHeld)
    }

    /** The cat walks at a tab's root and is gone on a sub-page. */
    @Test fun catShowsAtTheRootAndMoves() {
        // The tests' application turns animations off; the cat walks only with them on.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        compose.mainClock.autoAdvance = false
        launch("home")
        repeat(20) { compose.mainClock.advanceTimeBy(100) }
        fun at() = compose.onAllNodesWithContentDescription("cat").fetchSemanticsNodes()[0].boundsInRoot
        val first = at()
        repeat(120) { compose.mainClock.advanceTimeBy(500); compose.waitForIdle() }
        assertNotEquals(first, at())
        close()
        launch("earn/earnings")
        repeat(20) { compose.mainClock.advanceTimeBy(100) }
        assertTrue(compose.onAllNodesWithContentDescription("cat").fetchSemanticsNodes().isEmpty())
    }
}
