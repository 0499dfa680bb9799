/*
 * Checks the app's node and centre calls against Raw, a local HttpServer that records each request
 * by method name and answers from a scripted lambda. Node tests bind Raw to Edition.apiPort, so
 * the calls reach it unchanged. Centre tests use a free port and point the syravex.centre system
 * property there, putting the old value back in finally. Request and reply bodies are built as
 * protobuf with w, id and f32, and frames wraps streamed replies in length-prefixed frames with an
 * optional JSON trailer. The app's own objects (Brain, Chats, Tr, Account) hold state across
 * calls, so after each test the main looper is idled before the server is closed.
 */
package org.syravex.app

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.syravex.stubs.KeyStoreStandIn

/** The node and centre calls against raw answers, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** A server answering each method (the last path segment) with (status, headers, body). */
    private class Raw(port: Int = Edition.apiPort) : AutoCloseable {
        // Holds the last request body per method, overwritten on each call. Writes happen on
        // server threads, so this map and calls share the lock on got.
        val got = mutableMapOf<String, ByteArray>()
        val calls = mutableMapOf<String, Int>()
        // Holds the Authorization header of the latest request only. It is set before answer runs,
        // so a scripted answer can read it.
        @Volatile var auth: String? = null
        var answer: (String) -> Triple<Int, Map<String, String>, ByteArray> = { Triple(200, emptyMap(), ByteArray(0)) }
        // Port 0 lets the system choose, and a backlog of 0 takes the system default. The server
        // is started inside apply, so it is listening once the constructor returns.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val method = ex.requestURI.path.substringAfterLast('/')
                synchronized(got) { got[method] = ex.requestBody.readBytes(); calls[method] = (calls[method] ?: 0) + 1 }
                auth = ex.requestHeaders.getFirst("Authorization")
                val (status, headers, body) = answer(method)
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                // A length of -1 tells HttpServer there is no body; 0 would instead start a
                // chunked reply.
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val port: Int get() = server.address.port
        private var closed = false
        // Close can come twice, from a test and again from stop, so the flag turns the second call
        // into a no-op.
        override fun close() { if (!closed) { closed = true; server.stop(0) } }
    }

    /**
     * The latest server, closed in stop; one test replaces it from another thread.
     */
    private var raw: Raw? = null
    private fun serve(port: Int = Edition.apiPort, answer: (String) -> Triple<Int, Map<String, String>, ByteArray>) =
        Raw(port).also { it.answer = answer; raw = it }

    // Compose state written here (Tr, Brain.pull, Chats) is delivered before the looper is reset.
    @After fun stop() { shadowOf(Looper.getMainLooper()).idle(); raw?.close() }

    private fun ok(body: ByteArray = ByteArray(0)) = Triple(200, emptyMap<String, String>(), body)
    /**
     * Each message is written as a 0 flag, a four-byte big-endian length from DataOutputStream,
     * then the bytes. The end text follows under END_STREAM, and a null end leaves the stream cut.
     */
    private fun frames(vararg messages: ByteArray, end: String? = "{}"): ByteArray = ByteArrayOutputStream().also { o ->
        val d = DataOutputStream(o)
        for (m in messages) { d.writeByte(0); d.writeInt(m.size); d.write(m) }
        end?.let { d.writeByte(END_STREAM); d.writeInt(it.length); d.write(it.toByteArray()) }
    }.toByteArray()
    /**
     * Turns each hex pair into a byte ("aa" gives 0xAA) and wraps the result as field 1.
     */
    private fun id(hex: String) = ProtoWriter().message(1, ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }).toByteArray()
    /**
     * The tag (field shl 3) or 5 marks a fixed32, followed by the float's bits in little-endian
     * order; field 3 gives tag 29 (0x1D). A one-byte tag holds only for fields below 16.
     */
    private fun f32(field: Int, v: Float) = byteArrayOf(((field shl 3) or 5).toByte()) +
        ByteArray(4) { (v.toRawBits() shr (it * 8)).toByte() }
    private fun w(build: ProtoWriter.() -> Unit) = ProtoWriter().apply(build).toByteArray()
    /**
     * A repeated field keeps only its last value here.
     */
    private fun fields(bytes: ByteArray) = mutableMapOf<Int, ProtoReader.Value>().also { m -> ProtoReader(bytes).forEach { f, v -> m[f] = v } }

    private val a = "aa".repeat(32)
    private val b = "bb".repeat(32)

    @Test fun getClusterReadsIntoHomeAndClusterView() {
        val cluster = w {
            uint(1, 1); string(2, "Home")
            message(3, w { message(1, id(a)); string(2, "Pixel"); uint(3, 4); string(4, "Android 15"); uint(7, 8_000_000_000) })
            // Member b carries no name field, and the test expects it to be read as "Linux".
            message(3, w { message(1, id(b)); uint(3, 1); uint(7, 16_000_000_000) })
            message(4, w { message(1, id(a)); uint(10, 55) })
            // f32 is appended after the built message, giving field 3 the float 0.5, which is read
            // as cpuLoad.
            message(4, w { message(1, id(b)); uint(5, 7); uint(10, 120); uint(14, 900) } + f32(3, 0.5f))
            message(5, w {
                message(2, w { string(1, "qwen"); uint(4, 28) })
                message(4, w { message(1, id(a)); uint(3, 12) })
                // a's layer part gives only an end of 12, and b's gives a start of 12 and an end
                // of 28. These are expected as 0 until 12 and 12 until 28.
                message(4, w { message(1, id(b)); uint(2, 12); uint(3, 28) })
            })
            message(6, id(a)); uint(7, 1)
            message(10, w { message(1, id(b)); uint(2, 30); uint(3, 12); uint(5, 4) })
            message(11, w { message(1, id(a)); string(2, "admin"); string(3, "Lab"); uint(4, 1); uint(5, 500); string(6, "A") })
            uint(12, 5000); uint(14, 1)
            message(19, w { message(1, id(a)); uint(2, 100); string(3, "exam"); uint(4, 1700) })
            uint(20, 2000); uint(21, 1500)
        }
        // The whole cluster is wrapped as field 1 of the reply.
        val server = serve { ok(w { message(1, cluster) }) }

        val home = Brain.home()!!
        assertEquals(listOf(a, b), home.devices.map { it.key })
        assertEquals(listOf("Pixel", "Linux"), home.devices.map { it.name })
        val (me, other) = home.devices
        assertTrue(me.self && me.on && !other.self && other.on)
        assertEquals(listOf(7L, 120L, 900L, 4L, 42L), listOf(other.offered, other.tokensToday, other.layerTokens, other.requests, other.counted))
        assertEquals(0.5f, other.cpuLoad)
        assertTrue(home.joined && home.canInvite && home.admin && home.measuring)
        assertEquals("qwen", home.model)
        assertEquals(Person("admin", "Lab", "A", 500, true), home.me)
        assertEquals(mapOf(a to (0 until 12), b to (12 until 28)), home.layers)
        assertEquals(TokenAsk(a, 100, "exam", 1700), home.asked)
        assertEquals(5000L, home.reserve)
        assertEquals("Pixel", home.nameOf(a))

        val view = Brain.cluster(home)!!
        assertEquals(listOf(8_000_000_000L, 16_000_000_000L), view.members.map { it.memoryBytes })
        assertEquals(listOf(true, false), view.members.map { it.self })
        assertEquals(12, view.layersHere)
        assertEquals(55L, view.tokensToday)
        assertTrue(view.plan!!.parts[a]!!.head)

        // A 503 still yields a home, just not joined; only the closed server, below, yields null.
        server.answer = { Triple(503, emptyMap(), ByteArray(0)) }
        assertFalse(fetchHome()!!.joined)
        server.close()
        assertNull(fetchHome())
    }

    @Test fun refusalAndWaitingAnswers() {
        // Both refusals are 403s; only the message text tells Waiting apart from Refused.
        var reply = Triple(403, emptyMap<String, String>(), """{"message":"waiting for an Syravex Key holder"}""".toByteArray())
        serve { reply }
        assertEquals(Asked.Waiting, giveTokens(a, 5))
        reply = Triple(403, emptyMap(), """{"message":"no rights"}""".toByteArray())
        assertEquals(Asked.Refused("no rights"), giveTokens(a, 5))
        // A refusal code without a translation leaves the body's message; no message names the method.
        reply = Triple(403, mapOf("syravex-refusal" to "nope"), """{"message":"not yours"}""".toByteArray())
        assertEquals(Asked.Refused("not yours"), setPerson(a, "member", "Lab", "", false))
        reply = Triple(500, emptyMap(), "oops".toByteArray())
        // A body that is not JSON gives a message naming the method instead.
        assertEquals(Asked.Refused("the agent refused (MeasureAll)"), measureAll())
        reply = ok()
        assertEquals(Asked.Made, dismissRequest(a))
        assertEquals("Syravex on this phone took too long to answer.", plain(SocketTimeoutException()).message)

        raw!!.close()
        assertTrue(askForMore(10, "x").exceptionOrNull() is Starting)
        // Patiently waits out the start: the agent answers on the second try.
        Thread { Thread.sleep(500); raw = serve { ok() } }.start()
        assertTrue(runBlocking { patiently { askForMore(10, "x") } }.isSuccess)
    }

    @Test fun streamedFrames() {
        var join = frames(w { message(1, w { message(1, w { string(1, "🍎"); string(2, "apple") }) }) }, w { string(2, "Home") })
        var ask = frames(w { string(1, "Hel") }, w { string(1, "lo") },
            w { message(2, w { uint(2, 10); uint(5, 3); uint(6, 2) } + f32(3, 200f) + f32(4, 50f)) })
        val server = serve { m -> ok(if (m == "JoinCluster") join else ask) }

        val steps = mutableListOf<JoinStep>()
        joinCluster(" ticket ", "Phone") { steps += it }
        assertEquals(listOf(JoinStep.Symbols(listOf("🍎" to "apple")), JoinStep.Joined("Home")), steps)
        // The ticket is sent trimmed. The request body is itself framed, so copyOfRange(5, …)
        // skips the flag and length before the fields are read.
        assertEquals("ticket", fields(server.got["JoinCluster"]!!.copyOfRange(5, server.got["JoinCluster"]!!.size))[1]!!.string)
        // An end frame carrying an error and no messages gives a single Failed step.
        join = frames(end = """{"error":{"message":"ticket expired"}}""")
        steps.clear(); joinCluster("t", "Phone") { steps += it }
        assertEquals(listOf(JoinStep.Failed("ticket expired")), steps)

        val said = StringBuilder()
        var done: Answered? = null
        val conn = AtomicReference<HttpURLConnection?>(null)
        // The true flag is sent as field 3 = 1 and "Hi" as field 1, as checked below; conn must
        // hold the connection afterwards.
        askHome(listOf(Said("system", "Be brief."), Said("user", "Hi")), true, conn, { said.append(it) }, { done = it }, { said.append("!$it") })
        assertEquals("Hello", said.toString())
        // Traced from the last frame: field 2 = 10, f32 3 = 200, f32 4 = 50, field 5 = 3 and field
        // 6 = 2 give Answered(10, 200f, 50f, 3, 2).
        assertEquals(Answered(10, 200f, 50f, 3, 2), done)
        assertTrue(conn.get() != null)
        val asked = server.got["Ask"]!!.let { fields(it.copyOfRange(5, it.size)) }
        assertEquals("Hi", asked[1]!!.string)
        assertEquals(1L, asked[3]!!.number)

        ask = frames(w { string(1, "Hel") }, end = """{"error":{"message":"busy"}}""")
        said.clear(); done = null
        askHome(listOf(Said("user", "Hi")), false, conn, { said.append(it) }, { done = it }, { said.append("!$it") })
        // The streamed text stays, then the error callback adds "busy" after the test's "!"
        // marker.
        assertEquals("Hel!busy", said.toString())
        // Cut before the end frame with the connection published: a finished answer, not a failure.
        ask = frames(w { string(1, "Hel") }, end = null)
        said.clear()
        askHome(listOf(Said("user", "Hi")), false, conn, { said.append(it) }, { done = it }, { said.append("!$it") })
        assertEquals("Hel", said.toString())
        assertTrue(done != null)
    }

    @Test fun sendToHomeStoresTheAnswer() {
        serve { ok(frames(w { string(1, "Fine.") }, w { message(2, w { uint(2, 4) } + f32(3, 1000f) + f32(4, 250f)) })) }
        Chats.load(ctx)
        val asked = Conversation("c1", "Hi", 1, listOf(Said("user", "How are you?")))
        val current = mutableStateOf(asked)
        val failed = mutableStateOf<String?>("old")
        val answer = mutableStateOf<String?>(null)
        var seconds = 0f
        sendToHome(ctx, asked, false, AtomicReference(null), answer, { seconds = it }, failed, current)
        // The seconds reported through the callback and the stored answer carry the same 2f.
        assertEquals(2f, seconds)
        assertEquals(Said("assistant", "Fine.", 2f), current.value.said.last())
        assertEquals(current.value, Chats.all.first { it.id == "c1" })
        assertNull(failed.value)
        assertNull(answer.value)
    }

    private fun choice() = CatalogModel("qwen", 7f, 7f, "apache", listOf(Quant("Q4_K_M", 1, 100))).let { m -> choices(listOf(m)).single() }
    /**
     * Polls every 50 ms, up to 100 times (5 s), for a pull that is ready or has failed; past that,
     * it returns whatever pull stands.
     */
    private fun waitPull(): Brain.Pull { repeat(100) { Brain.pull?.takeIf { it.ready || it.error != null }?.let { return it }; Thread.sleep(50) }; return Brain.pull!! }

    @Test fun brainPullsThenRunsAndReportsFailure() {
        // Reports progress of 50 of 80, then field 2 names "qwen:q4", which is passed on to
        // RunModel.
        var pull = frames(w { message(1, w { string(1, "download"); uint(2, 50); uint(3, 80) }) }, w { message(2, w { string(1, "qwen:q4") }) })
        var run = ok()
        val server = serve { m -> if (m == "PullModel") ok(pull) else run }
        Brain.start(choice())
        val done = waitPull()
        assertEquals(Brain.Pull("qwen", 50, 80, ready = true), done)
        // Unlike the JoinCluster and Ask bodies, the RunModel body is read with no 5-byte frame
        // header.
        assertEquals("qwen:q4", fields(server.got["RunModel"]!!)[1]!!.string)

        run = Triple(500, emptyMap(), """{"message":"no memory"}""".toByteArray())
        Brain.start(choice())
        // A refused RunModel after a good pull reports the body's message.
        assertEquals("no memory", waitPull().error)
        pull = frames(end = """{"error":{"message":"disk full"}}""")
        Brain.start(choice())
        // With no progress frame, the pull shows 0 of 100, the last figure of the quant in choice.
        assertEquals(Brain.Pull("qwen", 0, 100, false, "disk full"), waitPull())
    }

    @Test fun updatesNoneOfflineAndFound() {
        var feed: Triple<Int, Map<String, String>, ByteArray> = Triple(404, emptyMap(), ByteArray(0))
        // serve(0) takes a free port; "android" is the update feed, and any other path serves the
        // APK bytes.
        val server = serve(0) { m -> if (m == "android") feed else ok("APK".toByteArray()) }
        // setProperty returns the old value, so finally can put it back or clear it.
        val centre = System.setProperty("syravex.centre", "http://127.0.0.1:${server.port}/api/v1")
        try {
            // On a 404, HttpURLConnection throws FileNotFoundException when the reply is read, and
            // check lets it out.
            assertTrue(runCatching { Updates.check(ctx) }.exceptionOrNull() is FileNotFoundException)
            feed = ok("""{"version":"0.1.980","code":980,"apk":"x"}""".toByteArray())
            // Code 980 yields no update, while 990 below does.
            assertNull(Updates.check(ctx))
            feed = ok("""{"version":"0.1.990","code":990,"apk":"http://127.0.0.1:${server.port}/a.apk"}""".toByteArray())
            val found = Updates.check(ctx)!!
            assertNull(Updates.downloaded(ctx, found))
            assertEquals("APK", Updates.downloadApk(ctx, found)!!.readText())
            // After downloadApk, downloaded finds the file, and download returns that same file.
            assertEquals(Updates.downloaded(ctx, found), Updates.download(ctx, found))
            server.close()
            val offline = runCatching { Updates.check(ctx) }.exceptionOrNull()
            // With the server gone, the error is something other than FileNotFoundException, so
            // being offline is told apart from having no feed.
            assertTrue(offline != null && offline !is FileNotFoundException)
        } finally { centre?.let { System.setProperty("syravex.centre", it) } ?: System.clearProperty("syravex.centre") }
    }

    @Test fun accountRenewsAndRetriesOnce() {
        KeyStoreStandIn.install()
        val now = System.currentTimeMillis() / 1000
        fun tokens(access: String, expires: Long) =
            ok("""{"tokens":{"access":"$access","accessExpires":$expires,"refresh":"R"}}""".toByteArray())
        val refused = Triple(401, emptyMap<String, String>(), """{"error":"expired"}""".toByteArray())
        // Counts the access tokens issued: the first renewal gives A2 and the second gives A3.
        var renewed = 1
        var renewRefused = false
        // The credits endpoint accepts only this Authorization value.
        var accepted = "Bearer A3"
        val server = serve(0) { m ->
            when (m) {
                "code" -> tokens("A1", now - 10)
                "renew" -> if (renewRefused) refused else tokens("A${++renewed}", now + 3600)
                else -> if (raw!!.auth == accepted) ok("""{"balance":5}""".toByteArray()) else refused
            }
        }
        val centre = System.setProperty("syravex.centre", "http://127.0.0.1:${server.port}/api/v1")
        try {
            val credits = { Account.authed(ctx) { Account.call("GET", "/credits", token = it) } }
            // Sign-in hands out A1, which already expired 10 s ago.
            Account.signInWithCode(ctx, "a@b.c", "123456").getOrThrow()
            // A stale token is renewed first; a 401 on the renewed one renews once more and asks again.
            assertEquals(5, credits().getInt("balance"))
            // Traced: A1 is stale, so renew gives A2. A2 gets a 401, so renew gives A3, which is
            // accepted. That makes 2 renewals and 2 credits calls.
            assertEquals(listOf(2, 2), listOf(server.calls["renew"], server.calls["credits"]))
            // A second 401 goes to the caller.
            accepted = ""
            assertEquals(401, (runCatching { credits() }.exceptionOrNull() as Account.Refused).status)
            // A3 is refused, renew gives A4, A4 is refused and the 401 escapes: renewals go from 2
            // to 3 and credits calls from 2 to 4.
            assertEquals(listOf(3, 4), listOf(server.calls["renew"], server.calls["credits"]))
            // A refused renewal forgets the account.
            renewRefused = true
            assertTrue(runCatching { credits() }.isFailure)
            assertFalse(Account.signedIn(ctx))
        } finally { centre?.let { System.setProperty("syravex.centre", it) } ?: System.clearProperty("syravex.centre") }
    }

    @Test fun workRecordCountsARestartWhole() {
        // The expected totals: going from 500 to 700 adds 200, and the drop to 120 counts all 120,
        // for 320. Requests add 2, then 3, for 5.
        Work.record(ctx, 500, 10)
        Work.record(ctx, 700, 12)
        Work.record(ctx, 120, 3)
        assertEquals(320L, Work.totalTokens(ctx))
        assertEquals(5L, Work.totalRequests(ctx))
    }

    @Test fun rulesConditionsAndApply() {
        // The state is not charging, on Wi-Fi and at 45 °C. Each condition is a label, whether it
        // holds now, and a short detail.
        val hot = DeviceState(charging = false, wifi = true, temperatureC = 45f, batteryPercent = 50, memoryBytes = 8_000_000_000)
        assertEquals(listOf(Triple("It is charging", false, "not now"), Triple("It is on Wi-Fi", true, "now"),
            Triple("It stays cool", false, "45 °C")), Rules.conditions(ctx, hot))
        val rules = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE)
        // Conditions turned off in the rules preferences drop out of the list.
        rules.edit().putBoolean("charging", false).putBoolean("cool", false).apply()
        assertEquals(listOf("It is on Wi-Fi"), Rules.conditions(ctx, hot).map { it.first })

        val server = serve { ok() }
        rules.edit().putBoolean("wifi", false).apply()
        assertTrue(Rules.apply(ctx))
        // The budget message is field 1 of SetBudget; its field 5 is absent until off is set, and
        // then it is 1.
        assertNull(fields(fields(server.got["SetBudget"]!!)[1]!!.inner!!.bytes())[5])
        rules.edit().putBoolean("off", true).apply()
        assertTrue(Rules.apply(ctx))
        assertEquals(1L, fields(fields(server.got["SetBudget"]!!)[1]!!.inner!!.bytes())[5]!!.number)
        server.close()
        assertFalse(Rules.apply(ctx))
    }

    @Test fun languageAndTrPatterns() {
        try {
            Languages.choose(ctx, "ru")
            assertEquals("ru", Languages.chosen(ctx).code)
            assertEquals("Отправить", Tr.tr("Send"))
            // Upper-case text gets the translation in upper case.
            assertEquals("ОТПРАВИТЬ", Tr.tr("SEND"))
            // A {} slot keeps its piece, itself translated; an unmatched " · " line goes piece by piece.
            assertEquals("Подключение · Дом", Tr.tr("Joining · Home"))
            assertEquals("Дом · Чат", Tr.tr("Home · Chat"))
            assertEquals("Zebra", Tr.tr("Zebra"))
            assertTrue(Languages.system(ctx)!!.text.contains("Russian"))
            Tr.use(ctx, "de")
            assertEquals("Send", Tr.tr("Send"))
        } finally { Tr.use(ctx, "en") }
    }

    @Test fun chatsLoadAndSave() {
        val file = File(ctx.filesDir, "chats.json")
        // Resets the private file field by reflection before load, so each reload starts from the
        // disk.
        fun reload() { Chats::class.java.getDeclaredField("file").apply { isAccessible = true }.set(Chats, null); Chats.load(ctx) }
        file.writeText(JSONArray()
            .put(JSONObject().put("id", "old").put("title", "Old").put("updated", 1).put("said", JSONArray()))
            .put(JSONObject().put("id", "new").put("title", "New").put("updated", 2).put("said", JSONArray()
                .put(JSONObject().put("role", "user").put("text", "q").put("proof", JSONObject().put("ring", 3))))).toString())
        reload()
        // Chats are listed newest first by updated: new (2) before old (1).
        assertEquals(listOf("new", "old"), Chats.all.map { it.id })
        assertEquals(3, JSONObject(Chats.all[0].said[0].proof!!).getInt("ring"))
        // Putting old with updated 3 moves it to the front and keeps all five fields of its Said.
        Chats.put(Conversation("old", "Old", 3, listOf(Said("assistant", "a", 1.5f, 3, 2))))
        reload()
        assertEquals(listOf("old", "new"), Chats.all.map { it.id })
        assertEquals(Said("assistant", "a", 1.5f, 3, 2), Chats.all[0].said[0])
        file.writeText("{broken")
        reload()
        // Unreadable JSON leaves no chats rather than an error.
        assertTrue(Chats.all.isEmpty())
    }
}
