// Stand-in for the centre, the account server at Account.API that Account, Pools and Updates call:
// sign-in by e-mailed code and by a browser page, short-lived access tokens with renewal, sessions
// and their log, credits with a ledger, three public pools with the pool ask and pool give, the
// update feed with an APK, and the speed test. A plain program, not the service: it keeps its state
// in memory and answers only on the loopback address; its "mail" is a line on its standard output,
// and it runs no model (answerTo).
package org.syravex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** A refusal as the app reads it: the status and {"error": message}. */
class Refused(val status: Int, message: String) : Exception(message)

class CentreStub private constructor() {
    private class Session(val id: String, val email: String, val device: String, val platform: String) {
        var seen = seconds()
        var refresh = random(24).hex()
        var ended = false
    }

    private class Holder(val email: String) {
        val created = seconds()
        var balance = 0.0
        val ledger = mutableListOf<JSONObject>()
        val log = mutableListOf<JSONObject>()
        fun note(what: String) { log += JSONObject().put("at", seconds()).put("what", what) }
        fun book(amount: Double, why: String) { balance += amount; ledger += JSONObject().put("at", seconds()).put("amount", amount).put("why", why) }
    }

    private class Pool(val name: String, val kind: String, val model: String, val region: String, val price: Double,
                       val speed: Double?, val speedIs: String, val devices: Int, val rings: Int, val layers: Int) {
        val id = sha256("pool:$name").take(16)
        val anchor = random(32).hex()
        val machines = List(devices) { sha256("$name:$it") }
        val givers = mutableSetOf<String>()
        var waiting = 0
        var asks = 0
        var planVersion = 1
        val takesPhones get() = kind == "phones" || kind == "mixed"
    }

    private val holders = mutableMapOf<String, Holder>()
    private val sessions = mutableMapOf<String, Session>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val grants = mutableMapOf<String, Triple<String, String, Long>>()
    private val pools = listOf(
        Pool("Alder Macs", "mac", "qwen3-30b-a3b", "eu-west", 40.0, 38.5, "measured", 6, 2, 48),
        Pool("Birch Phones", "phones", "llama-3.2-3b", "us-east", 8.0, 12.0, "estimated", 24, 4, 28),
        Pool("Cedar Mixed", "mixed", "gemma-3-12b", "ap-south", 20.0, null, "unknown", 9, 3, 48),
    )
    private lateinit var server: HttpServer

    /** Seconds an access token lives. */
    @Volatile var accessLife = 60L

    /** The release the update feed offers (version name to version code); null offers none. */
    @Volatile var update: Pair<String, Int>? = "0.1.990" to 990

    /** The code in the last e-mail sent. */
    @Volatile var lastCode: String? = null
        private set

    val port: Int get() = server.address.port
    val base get() = "http://127.0.0.1:$port"
    val api get() = "$base/api/v1"

    fun codeFor(email: String): String? = synchronized(this) { codes[email.trim().lowercase()]?.first }

    fun addCredits(email: String, amount: Double): Double = synchronized(this) {
        val h = holders[email.trim().lowercase()] ?: throw Refused(404, "No account for $email.")
        h.book(amount, "Credits added")
        h.balance
    }

    fun stop() = server.stop(0)

    private fun tokens(s: Session): JSONObject {
        val token = random(24).hex()
        access[token] = s.id to seconds() + accessLife
        return JSONObject().put("tokens", JSONObject().put("access", token).put("accessExpires", seconds() + accessLife).put("refresh", s.refresh))
    }

    private fun signIn(email: String, body: JSONObject, how: String): JSONObject {
        val h = holders.getOrPut(email) { Holder(email).apply { note("Account made") } }
        val s = Session(random(8).hex(), email, body.optString("device", "A device"), body.optString("platform"))
        sessions[s.id] = s
        h.note("Signed in on ${s.device} $how")
        return tokens(s)
    }

    private fun authed(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (id, expires) = access[token] ?: throw Refused(401, "Sign in again.")
        if (expires < seconds()) { access.remove(token); throw Refused(401, "The sign-in ran out; renew it.") }
        val s = sessions[id]?.takeUnless { it.ended } ?: throw Refused(401, "Sign in again.")
        s.seen = seconds()
        return s
    }

    private fun end(s: Session) {
        s.ended = true
        access.values.removeIf { it.first == s.id }
    }

    private fun me(s: Session): JSONObject {
        val h = holders.getValue(s.email)
        return JSONObject().put("account", JSONObject().put("email", h.email).put("created", h.created))
            .put("sessions", JSONArray(sessions.values.filter { it.email == s.email && !it.ended }.map {
                JSONObject().put("session", JSONObject().put("id", it.id).put("device", it.device).put("platform", it.platform)
                    .put("seen", it.seen)).put("current", it.id == s.id)
            }))
            .put("passkeys", JSONArray()).put("log", JSONArray(h.log.reversed()))
    }

    private fun poolJson(p: Pool) = JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind).put("model", p.model)
        .put("region", p.region).put("pricePerMillion", p.price).put("online", true).put("devices", p.devices + p.givers.size)
        .put("memoryLent", (p.devices * 12L + p.givers.size * 4L) shl 30).put("rings", p.rings).put("waiting", p.waiting)
        .put("tokensPerSecond", p.speed ?: JSONObject.NULL).put("speedIs", p.speedIs).put("relays", JSONArray().put("127.0.0.1:$port"))

    private fun give(s: Session, body: JSONObject): JSONObject {
        val device = body.optString("device")
        if (!Regex("[0-9a-f]{64}").matches(device)) throw Refused(400, "That is not a device key.")
        val wanted = body.optString("cluster", "auto")
        val times = body.optJSONObject("times") ?: JSONObject()
        val pool = if (wanted == "auto") pools.filter { it.takesPhones }.minBy { times.optDouble(it.id, Double.MAX_VALUE) }
            else pools.firstOrNull { it.id == wanted } ?: throw Refused(404, "No such cluster.")
        if (!pool.takesPhones) throw Refused(400, "${pool.name} takes ${pool.kind}, not phones.")
        if (pool.givers.add(device)) pool.planVersion++
        holders.getValue(s.email).note("Gave a phone to ${pool.name}")
        return JSONObject().put("cluster", pool.id).put("name", pool.name)
            .put("token", Base64.getEncoder().encodeToString(random(32))).put("anchor", pool.anchor)
            .put("relays", JSONArray().put("127.0.0.1:$port")).put("addrs", JSONArray())
            .put("probationUntil", seconds() + 7 * 86400)
    }

    // The pool ask: NDJSON pieces, then what it was charged with its receipts and proof. Nothing
    // is charged for an answer that was stopped.
    private fun poolAsk(ex: HttpExchange) {
        val body = ex.json()
        val (s, pool, question, queued) = synchronized(this) {
            val s = authed(ex)
            val pool = pools.firstOrNull { it.id == body.optString("cluster") } ?: throw Refused(404, "No such cluster.")
            val said = body.optJSONArray("messages")?.each { it }.orEmpty()
            val question = said.lastOrNull { it.optString("role") == "user" }?.optString("text")?.takeIf { it.isNotBlank() }
                ?: throw Refused(400, "There is no question to ask.")
            if (holders.getValue(s.email).balance < pool.price * 2000 / 1e6)
                throw Refused(402, "Your credits do not cover this question. Recharge to ask again.")
            listOf(s, pool, question, pool.waiting++ > 0)
        }
        s as Session; pool as Pool
        try {
            ex.responseHeaders.set("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            fun line(o: JSONObject) { out.write((o.toString() + "\n").toByteArray()); out.flush() }
            val parts = pieces(answerTo(question as String, "${pool.model} on ${pool.name}"))
            for (piece in parts) {
                Thread.sleep(pool.speed?.let { (1000 / it).toLong().coerceAtMost(40) } ?: 30)
                line(JSONObject().put("piece", piece))
            }
            val done = synchronized(this) {
                val h = holders.getValue(s.email)
                val charged = parts.size * pool.price / 1e6
                h.book(-charged, "Answer from ${pool.name}")
                val n = minOf(pool.machines.size, 4)
                val stages = JSONArray((0 until n).map { i ->
                    JSONObject().put("device", pool.machines[(pool.asks + i) % pool.machines.size])
                        .put("first", pool.layers * i / n).put("last", pool.layers * (i + 1) / n)
                })
                val proof = JSONObject().put("stages", stages).put("framesChecked", true)
                    .put("planVersion", pool.planVersion).put("ring", pool.asks++ % pool.rings + 1)
                JSONObject().put("charged", charged).put("credits", charged).put("model", pool.model).put("priority", !(queued as Boolean))
                    .put("system", JSONObject().put("model", pool.model)).put("mechanism", JSONObject().put("model", pool.model))
                    .put("proof", proof)
            }
            line(JSONObject().put("done", done))
        } finally { synchronized(this) { pool.waiting-- } }
    }

    private fun apk(version: String, code: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"org.syravex.app\" versionName=\"$version\" versionCode=\"$code\"/>\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    // The browser sign-in: the provider's page is played by this one, which answers at once with
    // the link back to the app.
    private fun browser(ex: HttpExchange) {
        val q = ex.query()
        fun back(link: String) {
            ex.responseHeaders.set("Location", link)
            ex.send(302, "<!doctype html><p>Back to the app: <a href=\"$link\">$link</a></p>".toByteArray(), "text/html; charset=utf-8")
        }
        fun enc(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        val with = q["with"].orEmpty()
        when {
            q["back"] != "syravex" -> ex.send(400, "This page sends you back to the Syravex app only.".toByteArray(), "text/plain")
            q["app"].isNullOrEmpty() -> back("syravex://signed-in?error=" + enc("The app sent no sign-in challenge."))
            with !in setOf("google", "github") -> back("syravex://signed-in?error=" + enc("There is no sign-in with \"$with\"."))
            else -> {
                val grant = random(24).hex()
                synchronized(this) { grants[grant] = Triple(q.getValue("app"), q["email"] ?: "you@$with.example", seconds() + 300) }
                back("syravex://signed-in?grant=$grant")
            }
        }
    }

    private fun route(ex: HttpExchange, route: String): JSONObject {
        val body = if (ex.requestMethod == "POST") ex.json() else JSONObject()
        return synchronized(this) {
            when ("${ex.requestMethod} $route") {
                "POST /sign-in/link" -> {
                    val email = body.optString("email").trim().lowercase()
                    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refused(400, "That is not an e-mail address.")
                    val code = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
                    codes[email] = code to seconds() + 600
                    lastCode = code
                    println("centre: mail to $email: your Syravex sign-in code is $code")
                    JSONObject()
                }
                "POST /sign-in/code" -> {
                    val email = body.optString("email").trim().lowercase()
                    val sent = codes[email]
                    if (sent == null || sent.second < seconds() || sent.first != body.optString("code").trim())
                        throw Refused(400, "That code is not right, or it has run out. Send a new one.")
                    codes.remove(email)
                    signIn(email, body, "with a code")
                }
                "POST /sign-in/app/claim" -> {
                    val (challenge, email, until) = grants.remove(body.optString("grant")) ?: throw Refused(400, "That sign-in has expired. Start again here.")
                    val made = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").toByteArray()))
                    if (until < seconds()) throw Refused(400, "That sign-in has expired. Start again here.")
                    if (made != challenge) throw Refused(400, "That sign-in was started elsewhere. Start again here.")
                    signIn(email, body, "in the browser")
                }
                "POST /renew" -> {
                    val s = sessions.values.firstOrNull { !it.ended && it.refresh == body.optString("refresh") } ?: throw Refused(401, "Sign in again.")
                    s.refresh = random(24).hex()
                    tokens(s)
                }
                "GET /me" -> me(authed(ex))
                "POST /sessions/end" -> {
                    val s = authed(ex)
                    val gone = if (body.has("id")) listOf(sessions[body.getString("id")]?.takeIf { it.email == s.email && !it.ended }
                        ?: throw Refused(404, "No such session."))
                        else sessions.values.filter { it.email == s.email && !it.ended && it.id != s.id }
                    gone.forEach(::end)
                    holders.getValue(s.email).note("Signed out ${gone.size} ${if (gone.size == 1) "session" else "sessions"}")
                    JSONObject().put("ended", gone.size)
                }
                "POST /privacy" -> {
                    val s = authed(ex)
                    val kind = body.optString("kind")
                    if (kind != "delete" && kind != "export") throw Refused(400, "There is no request of the kind \"$kind\".")
                    holders.getValue(s.email).note(if (kind == "delete") "Asked to delete the account" else "Asked for a copy of the account")
                    JSONObject().put("kind", kind).put("at", seconds())
                }
                "GET /credits" -> {
                    val h = holders.getValue(authed(ex).email)
                    JSONObject().put("balance", h.balance).put("ledger", JSONArray(h.ledger.reversed()))
                }
                "POST /sign-out" -> {
                    val s = authed(ex)
                    end(s)
                    holders.getValue(s.email).note("Signed out on ${s.device}")
                    JSONObject()
                }
                "GET /pools" -> JSONObject().put("pools", JSONArray(pools.map(::poolJson)))
                "POST /pool/give" -> give(authed(ex), body)
                "GET /updates/android" -> update?.let { (version, code) ->
                    JSONObject().put("version", version).put("code", code).put("apk", "$api/updates/syravex-$version.apk")
                } ?: throw Refused(404, "There is no newer version.")
                "GET /speed/ping" -> JSONObject()
                else -> throw Refused(404, "No such call: ${ex.requestMethod} $route")
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                path.startsWith("/signin") -> browser(ex)
                path == "/api/v1/pool/ask" -> poolAsk(ex)
                path == "/api/v1/speed/download" -> {
                    val n = (ex.query()["bytes"]?.toLongOrNull() ?: 1_000_000).coerceIn(0, 64L shl 20)
                    ex.responseHeaders.set("Content-Type", "application/octet-stream")
                    ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
                    val chunk = ByteArray(64 * 1024)
                    ex.responseBody.use { out -> var left = n; while (left > 0) { val k = minOf(left, chunk.size.toLong()).toInt(); out.write(chunk, 0, k); left -= k } }
                }
                path.startsWith("/api/v1/updates/syravex-") -> {
                    val (version, code) = update?.takeIf { path == "/api/v1/updates/syravex-${it.first}.apk" } ?: throw Refused(404, "No such file.")
                    ex.send(200, apk(version, code), "application/vnd.android.package-archive")
                }
                path.startsWith("/api/v1/") -> ex.send(200, route(ex, path.removePrefix("/api/v1")))
                path == "/stub/mail" -> ex.send(200, JSONObject().put("code", codeFor(ex.query()["email"].orEmpty()) ?: throw Refused(404, "No code was mailed there.")))
                else -> throw Refused(404, "No such page: $path")
            }
        } catch (r: Refused) { ex.send(r.status, JSONObject().put("error", r.message)) }
    }

    companion object {
        /** Starts the centre stand-in on 127.0.0.1:port (0 picks a free port). */
        fun start(port: Int = 0): CentreStub = CentreStub().apply { server = loopback(port, ::handle) }

        /** `[--port N]`: runs the centre stand-in and prints its address; e-mailed codes are printed too. */
        @JvmStatic
        fun main(args: Array<String>) {
            val centre = start(args.flag("port")?.toInt() ?: 0)
            println("centre stand-in: ${centre.api} (run the app with -Dsyravex.centre=${centre.api})")
        }
    }
}

private fun seconds() = System.currentTimeMillis() / 1000
