// Stand-in for the node agent, the native `libomnarc_node.so` that NodeService and the giver run
// (the ClusterService calls of Cluster.kt and Node.kt). A plain program, not the agent: it speaks
// the app's Connect calls on a loopback port, keeps its state in <data>/stub-node.json and
// computes every answer from the requests it got. It runs no model: an answer is made from the
// question (answerTo), and a model download only counts its bytes. The devices of an organization
// and the second device of a home are played by it.
package org.syravex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.Socket
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: the HTTP status, the `syravex-refusal` code and the message the app shows. */
class Refusal(val status: Int, val code: String, message: String) : Exception(message)

/** Something kept in a JSON object, so the node's whole state is one JSON file. */
open class Kept(val j: JSONObject = JSONObject())

/** A property of a Kept object, stored under its own name. */
class Slot<T>(private val default: T) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(o: Kept, p: KProperty<*>): T = when (default) {
        is Long -> o.j.optLong(p.name, default)
        is Int -> o.j.optInt(p.name, default)
        is Boolean -> o.j.optBoolean(p.name, default)
        is String -> o.j.optString(p.name, default)
        else -> if (o.j.has(p.name)) o.j.getString(p.name) else null
    } as T

    operator fun setValue(o: Kept, p: KProperty<*>, value: T) { o.j.put(p.name, value) }
}

fun JSONObject.list(name: String): JSONArray = optJSONArray(name) ?: JSONArray().also { put(name, it) }
fun JSONObject.obj(name: String): JSONObject = optJSONObject(name) ?: JSONObject().also { put(name, it) }
fun <T> JSONArray.each(wrap: (JSONObject) -> T): List<T> = (0 until length()).map { wrap(getJSONObject(it)) }
fun JSONArray.removeIf(gone: (JSONObject) -> Boolean) { for (i in length() - 1 downTo 0) if (gone(getJSONObject(i))) remove(i) }

/** One device of the home, with its counters and, in an organization, its person. */
class Member(j: JSONObject = JSONObject()) : Kept(j) {
    var key by Slot("")
    var name by Slot("")
    var platform by Slot(4)
    var os by Slot("")
    var memory by Slot(0L)
    var online by Slot(true)
    var today by Slot(0L)
    var layerTokens by Slot(0L)
    var requests by Slot(0L)
    var checked by Slot(0L)
    var alone by Slot(0L)
    var role by Slot("")
    var department by Slot("")
    var group by Slot("")
    var left by Slot(-1L)
    var reserve by Slot(false)
}

class NodeState(j: JSONObject) : Kept(j) {
    var key by Slot("")
    var home by Slot<String?>(null)
    var homeKey by Slot("")
    var policy by Slot(false)
    var earn by Slot(false)
    var reserve by Slot(0L)
    var daily by Slot(0L)
    var model by Slot<String?>(null)
    var layers by Slot(0)
    var lent by Slot(0L)
    var paused by Slot(false)
    var cores by Slot(0L)
    var measureSince by Slot(0L)
    var measured by Slot(0L)
    var apiOpen by Slot(true)
    var day by Slot("")
    var pool by Slot(false)
    val members get() = j.list("members").each(::Member)
    val stored get() = j.list("stored")
    val tickets get() = j.list("tickets")
    val requests get() = j.list("requests")
    val departments get() = j.obj("departments")
    val used get() = j.obj("used")
}

/** A join ticket that says which home it opens; its payload is what the QR code carries. */
class Ticket(val home: String, val homeKey: String, val device: String, val deviceKey: String,
             val platform: Int, val expires: Long, val secret: String, val org: Boolean) {
    fun payload(): String = "syv1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
        JSONObject().put("n", home).put("h", homeKey).put("d", device).put("dk", deviceKey).put("p", platform)
            .put("e", expires).put("s", secret).put("o", org).toString().toByteArray())

    companion object {
        fun read(payload: String): Ticket? = runCatching {
            val o = JSONObject(String(Base64.getUrlDecoder().decode(payload.trim().removePrefix("syv1."))))
            Ticket(o.getString("n"), o.getString("h"), o.optString("d"), o.optString("dk"), o.optInt("p", 1),
                o.getLong("e"), o.getString("s"), o.optBoolean("o"))
        }.getOrNull()
    }
}

/** A model the node can download: sizes in billions of parameters, its layers and its quants. */
private class Offer(val name: String, val totalB: Float, val activeB: Float, val license: String, val layers: Int,
                    val quants: List<Triple<String, Int, Long>>)

private val CATALOG = listOf(
    Offer("gemma-3-1b", 1.0f, 1.0f, "Gemma", 26, listOf(Triple("Q4_K_M", 1, 806_000_000L), Triple("Q8_0", 1, 1_070_000_000L))),
    Offer("llama-3.2-3b", 3.2f, 3.2f, "Llama 3.2", 28, listOf(Triple("Q4_K_M", 1, 2_020_000_000L))),
    Offer("qwen3-4b", 4.0f, 4.0f, "Apache-2.0", 36, listOf(Triple("Q4_K_M", 1, 2_500_000_000L), Triple("Q8_0", 1, 4_280_000_000L))),
    Offer("qwen3-30b-a3b", 30.5f, 3.3f, "Apache-2.0", 48, listOf(Triple("Q4_K_M", 2, 18_600_000_000L))),
)

/** The signs two devices compare when one joins the other: the same on both sides. */
private val SIGNS = listOf(
    "🍎" to "apple", "🐟" to "fish", "🌙" to "moon", "🔑" to "key", "🚲" to "bicycle", "🌵" to "cactus",
    "🎈" to "balloon", "🐢" to "turtle", "⚓" to "anchor", "🍋" to "lemon", "🦉" to "owl", "🌻" to "sunflower",
    "🎸" to "guitar", "🧭" to "compass", "🍄" to "mushroom", "🐝" to "bee",
)

fun signs(secret: String, key: String): List<Pair<String, String>> =
    unhex(sha256(secret + key)).map { SIGNS[(it.toInt() and 0xff) % SIGNS.size] }.distinct().take(4)

private const val PIECE_MS = 25L

/** A device knocking with a ticket of this home, until it is admitted or declined. */
private class Knock(val key: String, val name: String, val platform: Int, val signs: List<Pair<String, String>>)

private class Frames(private val out: OutputStream) {
    private fun frame(flags: Int, bytes: ByteArray) = DataOutputStream(out).run {
        writeByte(flags); writeInt(bytes.size); write(bytes); flush()
    }

    fun send(message: Pb) = frame(0, message.toBytes())

    /**
     * The end-of-stream error here carries only a message; in the Connect protocol that error
     * object also holds a code.
     */
    fun end(error: String?) = frame(2, (if (error == null) JSONObject()
        else JSONObject().put("error", JSONObject().put("message", error))).toString().toByteArray())
}

class NodeStub private constructor(val port: Int, data: File, orgFile: File?) {
    private val file = File(data, "stub-node.json")
    private val st = NodeState(if (file.exists()) JSONObject(file.readText()) else JSONObject())
    private val org: JSONObject? = orgFile?.let { JSONObject(it.readText()) }
    private val knocks = mutableListOf<Knock>()
    private val watchers = CopyOnWriteArrayList<LinkedBlockingQueue<Pb>>()
    @Volatile private var pending: CompletableFuture<Boolean>? = null
    private lateinit var server: HttpServer

    /** How long the other home's admin takes to admit this device's join; 0 waits for answer(). */
    @Volatile var admitAfterMs = 2000L
    val base get() = "http://127.0.0.1:$port"
    val key: String get() = st.key

    init {
        data.mkdirs()
        if (st.key.isEmpty()) st.key = random(32).hex()
        if (st.members.none { it.key == st.key }) st.j.list("members").put(Member().apply {
            key = st.key; name = "This phone"; os = "Android"; memory = physicalMemory()
        }.j)
        save()
    }

    private val self get() = st.members.first { it.key == st.key }
    private fun member(key: String) = st.members.firstOrNull { it.key == key }
        ?: throw Refusal(404, "no-member", "That device is not in this home.")

    private fun save() = file.writeText(st.j.toString(1))
    private fun now() = System.currentTimeMillis()

    private fun physicalMemory(): Long = runCatching {
        (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
    }.getOrDefault(0L)

    private fun cpuPercent(): Float = runCatching {
        (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).processCpuLoad * 100
    }.getOrDefault(0.0).toFloat().coerceAtLeast(0f)

    /** The daily cap of a person: their department's, else the organization's; -1 is none. */
    private fun cap(m: Member): Long = st.departments.optLong(m.department).takeIf { it > 0 }
        ?: st.daily.takeIf { it > 0 } ?: -1L

    /** A new day clears today's counters and gives limited people their day's tokens back. */
    private fun touch() {
        val today = LocalDate.now().toString()
        if (st.day == today) return
        st.day = today
        for (m in st.members) {
            m.today = 0
            if (st.policy && !st.earn && m.role.isNotEmpty() && cap(m) >= 0) m.left = cap(m)
        }
        st.j.put("used", JSONObject())
    }

    private fun needHome() = st.home ?: throw Refusal(409, "no-home", "Create or join a home first.")
    private fun needOrganization() { if (!st.policy) throw Refusal(409, "no-organization", "This home is not an organization.") }
    private fun needAdmin() { if (st.policy && self.role != "admin") throw Refusal(403, "not-admin", "Only an administrator can do that.") }

    /** Layer ranges of the running model, split evenly over the devices online, this one first. */
    private fun plan(): Map<String, IntRange> {
        if (st.model == null) return emptyMap()
        val on = st.members.filter { it.online && (st.home != null || it.key == st.key) }
        return on.withIndex().associate { (i, m) -> m.key to (st.layers * i / on.size until st.layers * (i + 1) / on.size) }
    }

    // GetCluster, in the one layout the app reads.
    private fun cluster(): Pb {
        val c = Pb()
        if (st.home != null) c.num(1, 1)
        c.str(2, st.home ?: "")
        val members = st.members
        for (m in members) c.msg(3, Pb().id(1, m.key).str(2, m.name).num(3, m.platform.toLong()).str(4, m.os).num(7, m.memory))
        for (m in members.filter { it.online }) {
            val self = m.key == st.key
            c.msg(4, Pb().id(1, m.key).f32(3, if (self) cpuPercent() else 0f)
                .num(5, if (self) (if (st.paused) 0 else st.lent) else m.memory / 2)
                .num(10, m.today).num(14, m.layerTokens))
        }
        st.model?.let { model ->
            val plan = Pb().msg(2, Pb().str(1, model).num(4, st.layers.toLong()))
            for ((key, range) in plan()) plan.msg(4, Pb().id(1, key).num(2, range.first.toLong()).num(3, range.last + 1L))
            c.msg(5, plan)
        }
        c.id(6, st.key)
        c.flag(7, st.home != null && (!st.policy || self.role == "admin"))
        for (m in members) c.msg(10, Pb().id(1, m.key).num(2, m.checked).num(3, m.alone).num(5, m.requests))
        if (st.policy) for (m in members.filter { it.role.isNotEmpty() }) c.msg(11, Pb().id(1, m.key).str(2, m.role)
            .str(3, m.department).flag(4, m.reserve).num(5, m.left).str(6, m.group))
        c.num(12, st.reserve).flag(13, st.earn).flag(14, st.policy)
        for (r in st.requests.each { it }) c.msg(19, Pb().id(1, r.getString("key")).num(2, r.getLong("tokens"))
            .str(3, r.optString("reason")).num(4, r.getLong("at")))
        c.num(20, st.measureSince).num(21, st.measured)
        return Pb().msg(1, c)
    }

    /** Opens a new home, or names the one this phone is in. */
    private fun createHome(name: String) {
        if (name.isBlank()) throw Refusal(400, "no-name", "Give the home a name.")
        if (st.home == null) st.homeKey = random(32).hex()
        st.home = name.trim()
    }

    private fun ticket(ttl: Long): Pb {
        val home = needHome()
        if (st.policy && self.role != "admin") throw Refusal(403, "not-admin", "Only an administrator can add devices.")
        val t = Ticket(home, st.homeKey, self.name, st.key, 4, now() + (if (ttl > 0) ttl else 600) * 1000, random(16).hex(), false)
        st.tickets.removeIf { it.getLong("expires") < now() }
        st.tickets.put(JSONObject().put("secret", t.secret).put("expires", t.expires))
        return Pb().msg(1, Pb().num(4, t.expires).num(5, t.expires)).str(2, t.payload()).str(3, qrSvg(t.payload()))
    }

    private fun knockEvent(k: Knock) = Pb().msg(6, Pb().id(1, k.key).msg(2, Pb().str(2, k.name).num(3, k.platform.toLong()))
        .apply { for ((emoji, label) in k.signs) msg(3, Pb().str(1, emoji).str(2, label)) })

    private fun broadcast(event: Pb) = watchers.forEach { it.put(event) }

    /** A second device knocks with the newest open ticket of this home; returns its key. */
    fun knock(name: String, platform: Int = 4): String = synchronized(st) {
        val t = st.tickets.each { it }.lastOrNull { it.getLong("expires") > now() }
            ?: throw Refusal(409, "no-ticket", "No join code is open: open Add device first.")
        val k = sha256("knock:$name:${System.nanoTime()}")
        Knock(k, name, platform, signs(t.getString("secret"), k)).also { knocks += it; broadcast(knockEvent(it)) }.key
    }

    /** The ticket a device of another home would show; JoinCluster takes it. */
    fun foreignTicket(home: String, device: String = "Laptop"): String =
        Ticket(home, sha256("home:$home"), device, sha256("device:$home:$device"), 1, now() + 600_000, random(16).hex(), false).payload()

    /** The other home's admin answers this device's pending join. */
    fun answer(admit: Boolean) { pending?.complete(admit) }

    private fun answerJoin(key: String, admit: Boolean) {
        val k = knocks.firstOrNull { it.key == key } ?: throw Refusal(404, "no-knock", "That device is no longer waiting.")
        knocks -= k
        if (!admit) return
        st.j.list("members").put(Member().apply {
            this.key = k.key; name = k.name; platform = k.platform; memory = 8L shl 30
            if (st.policy) { role = "member"; left = cap(this) }
        }.j)
        broadcast(Pb().msg(2, Pb().str(2, k.name)))
    }

    /** This device enters the home a ticket opens, leaving the one it was in. */
    private fun enter(t: Ticket) {
        val me = self
        st.j.put("members", JSONArray().put(me.j))
        st.j.put("requests", JSONArray())
        st.home = t.home; st.homeKey = t.homeKey; st.pool = false
        st.policy = false; st.earn = false; st.reserve = 0; st.daily = 0
        me.role = ""
        val o = org
        if (t.org && o != null) {
            st.policy = true; st.earn = o.optBoolean("earn"); st.reserve = o.optLong("reserve"); st.daily = o.optLong("daily")
            st.j.put("departments", o.optJSONObject("departments") ?: JSONObject())
            for (p in o.optJSONArray("people")?.each { it }.orEmpty()) st.j.list("members").put(Member().apply {
                key = sha256("person:" + p.getString("name")); name = p.getString("name"); platform = p.optInt("platform", 1)
                os = p.optString("os"); memory = p.optLong("memory", 16L shl 30); online = p.optBoolean("online", true)
                role = p.optString("role", "member"); department = p.optString("department"); group = p.optString("group")
                reserve = p.optBoolean("reserve"); left = if (p.has("tokensLeft")) p.getLong("tokensLeft") else cap(this)
            }.j)
            val you = o.optJSONObject("you") ?: JSONObject()
            me.role = you.optString("role", "member"); me.department = you.optString("department"); me.group = you.optString("group")
            me.left = if (you.has("tokensLeft")) you.getLong("tokensLeft") else cap(me)
            // The administrators choose the running model outside the app: it is stored and runs once the phone is in.
            o.optString("model").takeIf { it.isNotEmpty() }?.let { name ->
                val (quant, _, bytes) = offer(name).quants.first()
                store(name, quant, bytes, true)
                runModel(name)
            }
        } else if (t.deviceKey.isNotEmpty()) st.j.list("members").put(Member().apply {
            key = t.deviceKey; name = t.device; platform = t.platform; memory = 16L shl 30
        }.j)
    }

    private fun doors(): List<Pair<String, String>> = org?.let { o ->
        o.optJSONArray("doors")?.each { d -> sha256("door:" + o.getString("name") + ":" + d.getString("name")) to d.getString("name") }
    }.orEmpty()

    private fun offer(name: String) = CATALOG.firstOrNull { it.name == name }
        ?: throw Refusal(404, "no-model", "No model named $name in the catalog.")

    /** Keeps [name] among the stored models, [done] once all its bytes are in. */
    private fun store(name: String, quant: String, bytes: Long, done: Boolean) {
        st.stored.removeIf { it.getString("name") == name }
        st.stored.put(JSONObject().put("name", name).put("quant", quant).put("bytes", bytes).put("done", done))
    }

    private fun runModel(name: String) { st.model = name; st.layers = offer(name).layers }

    /** The tokens of one answer, counted where the app reads them. */
    private fun count(tokens: Long) {
        touch()
        val plan = plan()
        val on = st.members.filter { it.online }
        for (m in on) m.layerTokens += tokens * (plan[m.key]?.count() ?: 0)
        val me = self
        me.today += tokens
        me.requests += 1
        if (on.size > 1) me.checked += tokens else me.alone += tokens
        if (st.policy && me.role.isNotEmpty()) {
            if (me.left > 0) me.left = maxOf(0, me.left - tokens)
            st.used.put(st.key, st.used.optLong(st.key) + tokens)
        }
    }

    private fun setPerson(f: Fields) {
        needOrganization(); needAdmin()
        val m = member(f.id(1))
        val role = f.str(2).ifEmpty { m.role }
        if (role != "admin" && role != "member") throw Refusal(400, "role", "A person is an admin or a member.")
        m.role = role; m.department = f.str(3); m.reserve = f.num(4) != 0L; m.group = f.str(5)
    }

    private fun giveTokens(key: String, tokens: Long) {
        needOrganization(); needAdmin()
        val m = member(key)
        if (tokens <= 0) throw Refusal(400, "tokens", "Give at least one token.")
        if (tokens > st.reserve) throw Refusal(409, "reserve", "The reserve holds only ${st.reserve} tokens.")
        st.reserve -= tokens
        if (m.left >= 0) m.left += tokens
        st.requests.removeIf { it.getString("key") == key }
    }

    private fun askForMore(tokens: Long, reason: String) {
        needOrganization()
        if (tokens <= 0) throw Refusal(400, "tokens", "Ask for at least one token.")
        st.requests.removeIf { it.getString("key") == st.key }
        st.requests.put(JSONObject().put("key", st.key).put("tokens", tokens).put("reason", reason).put("at", now()))
    }

    private fun measure() {
        st.measureSince = now()
        Thread {
            Thread.sleep(1500)
            synchronized(st) { st.measured = now(); save() }
        }.apply { isDaemon = true }.start()
    }

    private fun joinPool(f: Fields) {
        val id = f.raw(1)?.hex().orEmpty()
        val name = f.str(2)
        if (id.isEmpty() || f.raw(3) == null) throw Refusal(400, "bad-pool", "The pool's answer had no cluster or token.")
        val relay = f.strs(5).firstOrNull() ?: throw Refusal(400, "no-relay", "The pool named no relay.")
        runCatching {
            Socket().use { it.connect(InetSocketAddress(relay.substringBeforeLast(':'), relay.substringAfterLast(':').toInt()), 1500) }
        }.onFailure { throw Refusal(502, "relay", "No relay of ${name.ifEmpty { "the pool" }} answered.") }
        st.j.put("members", JSONArray().put(self.j))
        st.home = name.ifEmpty { id }; st.homeKey = id; st.pool = true; st.policy = false
    }

    private val unary: Map<String, (Fields) -> Pb> = mapOf(
        "GetCluster" to { _ -> cluster() },
        "CreateCluster" to { f -> createHome(f.str(1)); Pb() },
        "UpdateCluster" to { f -> needHome(); needAdmin(); createHome(f.str(1)); Pb() },
        "CreateTicket" to { f -> ticket(f.num(1)) },
        "AnswerJoin" to { f -> answerJoin(f.id(1), f.num(2) != 0L); Pb() },
        "RemoveMember" to { f ->
            needAdmin()
            val key = f.id(1)
            if (key == st.key) throw Refusal(400, "self", "This phone cannot remove itself.")
            member(key)
            st.j.list("members").removeIf { it.getString("key") == key }
            st.requests.removeIf { it.getString("key") == key }
            Pb()
        },
        "ListDoors" to { _ -> Pb().apply { for ((key, name) in doors()) msg(1, Pb().id(1, key).str(2, name)) } },
        "KnockDoor" to { f ->
            val door = doors().firstOrNull { it.first == f.id(1) } ?: throw Refusal(404, "no-door", "That door is gone.")
            val name = org!!.getString("name")
            Pb().str(1, Ticket(name, sha256("org:$name"), door.second, "", 1, now() + 600_000, random(16).hex(), true).payload())
        },
        "ListCatalog" to { _ ->
            Pb().apply {
                for (o in CATALOG) msg(1, Pb().str(1, o.name).f32(3, o.totalB).f32(4, o.activeB).str(5, o.license).apply {
                    for ((q, parts, bytes) in o.quants) msg(6, Pb().str(1, q).num(2, parts.toLong()).num(3, bytes))
                })
            }
        },
        "ListModels" to { _ ->
            Pb().apply {
                for (m in st.stored.each { it }) msg(1, Pb().str(1, m.getString("name")).num(3, m.getLong("bytes"))
                    .flag(4, m.getBoolean("done")).flag(5, m.getBoolean("done")))
            }
        },
        "RunModel" to { f ->
            val name = f.str(1)
            if (st.stored.each { it }.none { it.getString("name") == name && it.getBoolean("done") })
                throw Refusal(404, "not-stored", "$name is not on this phone yet.")
            runModel(name)
            Pb()
        },
        "SetBudget" to { f ->
            val b = f.msgs(1).firstOrNull() ?: Fields(ByteArray(0))
            st.lent = b.num(1); st.cores = b.num(2); st.paused = b.num(5) != 0L
            Pb()
        },
        "SetPerson" to { f -> setPerson(f); Pb() },
        "GiveTokens" to { f -> giveTokens(f.id(1), f.num(2)); Pb() },
        "AskForMore" to { f -> askForMore(f.num(1), f.str(2)); Pb() },
        "DismissRequest" to { f -> needOrganization(); needAdmin(); st.requests.removeIf { it.getString("key") == f.id(1) }; Pb() },
        "MeasureAll" to { _ -> needHome(); measure(); Pb() },
        "SetApiNetwork" to { _ -> needAdmin(); st.apiOpen = false; Pb() },
        "JoinPool" to { f -> joinPool(f); Pb() },
    )

    private fun watch(out: Frames) {
        val queue = LinkedBlockingQueue<Pb>()
        synchronized(st) { knocks.forEach { queue.put(knockEvent(it)) }; watchers += queue }
        // The stream ends after a quiet while; the app opens it again.
        try { while (true) out.send(queue.poll(15, TimeUnit.SECONDS) ?: return) } finally { watchers -= queue }
    }

    private fun joinCluster(f: Fields, out: Frames) {
        val t = Ticket.read(f.str(1)) ?: throw Refusal(400, "bad-ticket", "That is not a Syravex join code.")
        val wait = synchronized(st) {
            if (t.homeKey == st.homeKey) throw Refusal(409, "same-home", "This phone is already in that home.")
            if (t.expires < now()) throw Refusal(410, "expired", "That code has expired. Ask for a new one.")
            if (f.str(2).isNotBlank()) self.name = f.str(2).trim()
            CompletableFuture<Boolean>().also { pending = it }
        }
        out.send(Pb().msg(1, Pb().apply { for ((emoji, label) in signs(t.secret, st.key)) msg(1, Pb().str(1, emoji).str(2, label)) }))
        if (admitAfterMs > 0) wait.completeOnTimeout(true, admitAfterMs, TimeUnit.MILLISECONDS)
        val admitted = try { wait.get(120, TimeUnit.SECONDS) } catch (_: TimeoutException) {
            throw Refusal(408, "no-answer", "Nobody answered on the other device.")
        } finally { pending = null }
        if (!admitted) throw Refusal(403, "declined", "The other device turned this phone away.")
        synchronized(st) { enter(t); save() }
        out.send(Pb().str(2, t.home))
    }

    private fun pull(f: Fields, out: Frames) {
        val o = offer(f.str(1))
        val (quant, _, total) = o.quants.firstOrNull { it.first == f.str(3) || f.str(3).isEmpty() }
            ?: throw Refusal(404, "no-quant", "${o.name} comes in ${o.quants.joinToString { it.first }}, not ${f.str(3)}.")
        fun keep(done: Boolean) = synchronized(st) { store(o.name, quant, total, done); save() }
        keep(false)
        for (i in 1..20) {
            Thread.sleep(100)
            out.send(Pb().msg(1, Pb().str(1, "downloading").num(2, total * i / 20).num(3, total)))
        }
        out.send(Pb().msg(1, Pb().str(1, "checking").num(2, total).num(3, total)))
        keep(true)
        out.send(Pb().msg(2, Pb().str(1, o.name)))
    }

    private fun ask(f: Fields, out: Frames) {
        val by = synchronized(st) {
            touch()
            val model = st.model ?: throw Refusal(409, "no-model", "No model is running on this phone yet. Choose one in Models.")
            if (st.policy && self.role.isNotEmpty() && self.left == 0L)
                throw Refusal(403, "no-tokens", "You have no tokens left. Ask an administrator for more.")
            val on = st.members.count { it.online && st.home != null }.coerceAtLeast(1)
            "$model on ${st.home ?: "this phone"}, $on ${if (on == 1) "device" else "devices"}"
        }
        val question = f.str(1)
        val text = answerTo(question, by)
        val paths = if (f.num(3) != 0L) 3 else 1
        val agreed = (1..paths).count { answerTo(question, by) == text }
        val parts = pieces(text).let { if (f.num(2) > 0) it.take(f.num(2).toInt()) else it }
        val start = System.nanoTime()
        var first = 0f
        parts.forEachIndexed { i, piece ->
            Thread.sleep(PIECE_MS)
            out.send(Pb().str(1, piece))
            if (i == 0) first = (System.nanoTime() - start) / 1e6f
        }
        val total = (System.nanoTime() - start) / 1e6f
        val tpot = if (parts.size > 1) (total - first) / (parts.size - 1) else total
        synchronized(st) { count(parts.size.toLong()); save() }
        out.send(Pb().msg(2, Pb().num(2, parts.size.toLong()).f32(3, first).f32(4, tpot).num(5, paths.toLong()).num(6, agreed.toLong())))
    }

    private val streams: Map<String, (Fields, Frames) -> Unit> = mapOf(
        "WatchCluster" to { _, out -> watch(out) },
        "JoinCluster" to ::joinCluster,
        "PullModel" to ::pull,
        "Ask" to ::ask,
    )

    private fun refuse(ex: HttpExchange, r: Refusal) {
        ex.responseHeaders.set("syravex-refusal", r.code)
        // The code is this app's own rather than one of the Connect protocol's error codes, and
        // the HTTP status is set per refusal instead of following from such a code.
        ex.send(r.status, JSONObject().put("code", r.code).put("message", r.message))
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/syravex.v1.ClusterService/")) return rpc(ex, path.substringAfterLast('/'))
        if (path == "/phone/v1/view") return view(ex)
        try {
            when (path) {
                "/stub/knock" -> ex.json().let { o ->
                    val key = knock(o.optString("name", "Laptop"), o.optInt("platform", 1))
                    val signs = synchronized(st) { knocks.firstOrNull { it.key == key }?.signs.orEmpty() }
                    ex.send(200, JSONObject().put("key", key).put("signs", JSONArray(signs.map { JSONArray().put(it.first).put(it.second) })))
                }
                "/stub/ticket" -> ex.json().let { o ->
                    val payload = foreignTicket(o.optString("home", "Another home"), o.optString("device", "Laptop"))
                    ex.send(200, JSONObject().put("payload", payload).put("svg", qrSvg(payload)))
                }
                "/stub/answer" -> { answer(ex.json().optBoolean("admit", true)); ex.send(200, JSONObject()) }
                "/stub/state" -> ex.send(200, synchronized(st) { JSONObject(st.j.toString()) })
                else -> ex.send(404, JSONObject().put("message", "no such path: $path"))
            }
        } catch (r: Refusal) { refuse(ex, r) }
    }

    private fun rpc(ex: HttpExchange, method: String) {
        val input = ex.body()
        unary[method]?.let { call ->
            try {
                val answer = synchronized(st) { touch(); call(Fields(input)).also { save() } }
                ex.send(200, answer.toBytes(), "application/proto")
            } catch (r: Refusal) { refuse(ex, r) } catch (e: RuntimeException) {
                refuse(ex, Refusal(400, "bad-request", "The agent could not read the $method request: ${e.message}"))
            }
            return
        }
        val stream = streams[method] ?: return refuse(ex, Refusal(404, "unimplemented", "The agent has no method $method."))
        // Only the first envelope is read and its flags byte is skipped, so a request marked
        // compressed under the Connect protocol is still read as plain bytes.
        val size = if (input.size >= 5) java.nio.ByteBuffer.wrap(input, 1, 4).int else 0
        val request = Fields(input.copyOfRange(minOf(5, input.size), minOf(5 + size, input.size)))
        ex.responseHeaders.set("Content-Type", "application/connect+proto")
        ex.sendResponseHeaders(200, 0)
        val out = Frames(ex.responseBody)
        val error = try { stream(request, out); null } catch (r: Refusal) { r.message }
        out.end(error)
    }

    // The organization's limits and today's use, for the admin screens.
    private fun view(ex: HttpExchange) = synchronized(st) {
        touch()
        when {
            ex.requestHeaders.getFirst("X-Syravex-Key").isNullOrEmpty() -> ex.send(401, JSONObject().put("message", "a key is needed"))
            !st.policy -> ex.send(404, JSONObject().put("message", "This home is not an organization."))
            else -> ex.send(200, JSONObject()
                .put("policy", JSONObject().put("daily", st.daily).put("departments", JSONObject(st.departments.toString())))
                .put("used", JSONObject(st.used.toString())).put("api", JSONObject().put("open", st.apiOpen))
                .apply { org?.takeIf { it.has("percent") }?.let { put("percent", it.getInt("percent")) } })
        }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the node stand-in on 127.0.0.1:port with its state under data. */
        fun start(port: Int = 7600, data: File, org: File? = null): NodeStub =
            NodeStub(port, data, org).apply { server = loopback(port, ::handle) }

        /**
         * `--data DIR serve [--panel DIR] [--api HOST:PORT] [--listen ADDR] [--org FILE] [--admit-after MS]`,
         * as NodeService and the giver run the node. Only the port of --api is used: it always
         * listens on the loopback address, and --listen is never bound.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val data = File(args.flag("data") ?: error("--data DIR is needed"))
            val port = args.flag("api")?.substringAfterLast(':')?.toInt() ?: 7600
            val org = (args.flag("org") ?: System.getenv("SYRAVEX_STUB_ORG"))?.takeIf { it.isNotBlank() }?.let(::File)
            val node = start(port, data, org)
            (args.flag("admit-after") ?: System.getenv("SYRAVEX_STUB_ADMIT_MS"))?.toLongOrNull()?.let { node.admitAfterMs = it }
            println("node stand-in on ${node.base}, key ${node.key}, state in $data" + (org?.let { ", organization $it" } ?: ""))
        }
    }
}
