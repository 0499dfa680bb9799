package org.syravex.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal val PLATFORM_NAMES = listOf("Device", "Linux", "Windows", "macOS", "Android", "iOS", "Browser")

// fetchHome reads this node's view of the home with one GetCluster call.
// Any failure gives null.
fun fetchHome(): Home? = runCatching {
    val conn = call("GetCluster", "application/proto", 3000)
    // The request body is empty; closing the stream finishes the request before the status code is
    // read.
    conn.outputStream.use { }
    // A non-200 answer still yields a Home, marked not joined with no devices, so null only ever
    // means the call or the parse threw.
    if (conn.responseCode != 200) return@runCatching Home(false, "", false, emptyList(), null)
    val body = conn.inputStream.use { it.readBytes() }

    val joined = Ref.BooleanRef()
    val name = Ref.ObjectRef<String>().apply { element = "" }
    val canInvite = Ref.BooleanRef()
    val self = Ref.ObjectRef<String>().apply { element = "" }
    // Stays null until the plan names a model.
    val model = Ref.ObjectRef<String>()
    val earned = mutableMapOf<String, HomeEarned>()
    val people = mutableMapOf<String, Person>()
    val layers = mutableMapOf<String, IntRange>()
    val reserve = Ref.LongRef()
    val policy = Ref.BooleanRef()
    val earn = Ref.BooleanRef()
    val infos = mutableListOf<HomeInfo>()
    val live = mutableMapOf<String, HomeLive>()
    val requests = mutableListOf<TokenAsk>()
    val measureSince = Ref.LongRef()
    val measured = Ref.LongRef()
    ProtoReader(body).forEach { field, snapshot ->
        if (field != 1) return@forEach
        snapshot.inner?.forEach(HomeFieldHandler(joined, name, infos, live, canInvite, earned, people, reserve,
            earn, policy, measureSince, measured, requests, layers, model, self))
    }

    // Devices keep the order of field 3. Live and earned data join in by hex key, and a repeated
    // key in those maps keeps its last entry.
    Home(joined.element, name.element, canInvite.element, infos.map { d ->
        val l = live[d.key]
        val e = earned[d.key]
        HomeDevice(
            key = d.key,
            name = d.name.ifEmpty { d.platform },
            platform = d.platform,
            os = d.os,
            memory = d.memory,
            offered = l?.offered ?: 0,
            cpuLoad = l?.cpu ?: 0f,
            on = d.key == self.element || l != null,
            self = d.key == self.element,
            tokensToday = l?.today ?: 0,
            layerTokens = l?.layers ?: 0,
            requests = e?.requests ?: 0,
            counted = e?.counted ?: 0,
        )
    }, model.element, people[self.element], policy.element, earn.element, people, reserve.element, layers, requests,
        measureSince.element, measured.element)
}.getOrNull()

// fetchAdminView reads the agent's own /phone/v1/view as JSON; null on any failure.
fun fetchAdminView(): JSONObject? = runCatching {
    val conn = (URL("$API/phone/v1/view").openConnection() as HttpURLConnection).apply {
        connectTimeout = 3000
        readTimeout = 5000
        setRequestProperty("X-Syravex-Key", "1")
    }
    // A non-200 answer is null, the same as a failure.
    if (conn.responseCode != 200) return@runCatching null
    JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
}.getOrNull()

// A write comes back one of three ways: it took, it needs a second admin, or
// it was refused outright.
private fun asked(result: Result<ByteArray>): Asked =
    result.exceptionOrNull()
        ?.let { (it.message ?: "").let { m ->
            if (m.startsWith("waiting for an Syravex Key")) Asked.Waiting
            else Asked.Refused(m.ifEmpty { "The organization refused it." })
        } }
        ?: Asked.Made

fun giveTokens(key: String, tokens: Long): Asked =
    asked(unary("GiveTokens", ProtoWriter().message(1, nodeId(key)).uint(2, tokens).toByteArray(), 30000))

// askForMore asks for more tokens, with the reason written for it.
fun askForMore(tokens: Long, reason: String): Result<Unit> =
    unary("AskForMore", ProtoWriter().uint(1, tokens).string(2, reason).toByteArray(), 30000).map { }

fun closeOfficeApi(): Asked = asked(unary("SetApiNetwork", byteArrayOf(), 30000))

// Ask for a measurement now.
fun measureAll(): Asked = asked(unary("MeasureAll", byteArrayOf(), 30000))

fun dismissRequest(key: String): Asked =
    asked(unary("DismissRequest", ProtoWriter().message(1, nodeId(key)).toByteArray(), 30000))

fun setPerson(key: String, role: String, department: String, group: String, reserve: Boolean): Asked =
    asked(unary(
        "SetPerson",
        ProtoWriter().message(1, nodeId(key)).string(2, role).string(3, department)
            .uint(4, if (reserve) 1 else 0).string(5, group).toByteArray(),
        30000,
    ))

/**
 * Two hex digits make one byte: "0aff" gives 0x0A and 0xFF (-1 as a signed Byte). A non-hex pair
 * throws NumberFormatException. Callers build requests before unary's runCatching, so that
 * exception reaches them directly.
 */
private fun unhex(hex: String): ByteArray = ByteArray(hex.length / 2) {
    hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
}

/**
 * The key bytes go one level down, as field 1 of a small message, which callers then place under
 * their own field 1.
 */
private fun nodeId(hex: String): ByteArray = ProtoWriter().message(1, unhex(hex)).toByteArray()

// unary makes a unary call — proto in, proto out — and surfaces a
// refusal as a plain message.
private fun unary(method: String, request: ByteArray, timeoutMs: Int = 8000): Result<ByteArray> = runCatching {
    val conn = call(method, "application/proto", timeoutMs)
    conn.outputStream.use { it.write(request) }
    if (conn.responseCode != 200) {
        val detail = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        // The refusal text becomes the exception message, which asked() matches on to tell Waiting
        // from Refused.
        throw IllegalStateException(refusal(conn, detail, method))
    }
    conn.inputStream.use { it.readBytes() }
}.recoverCatching { throw plain(it) }

// refusal prefers a translation of the agent's refusal code, then the message
// in the error body, then a generic line naming the method.
private fun refusal(connection: HttpURLConnection, error: String, method: String): String {
    // A body that is not JSON, or has no message, gives the generic line naming the method.
    val said = runCatching { JSONObject(error).optString("message") }.getOrNull()
        .let { if (it.isNullOrEmpty()) "the agent refused ($method)" else it }
    // A refusal code is used only when Tr has a real translation. Tr.tr returning the key
    // unchanged means there is none, and the body's message is used instead.
    return connection.getHeaderField("syravex-refusal")?.let { "err.$it" }
        ?.let { key -> Tr.tr(key).takeIf { it != key } }
        ?: said
}

// plain turns a failed connection into Starting and a timeout into a
// readable message.
fun plain(e: Throwable): Throwable = when (e) {
    is ConnectException -> Starting()
    is SocketTimeoutException -> Exception("Syravex on this phone took too long to answer.")
    else -> e
}

// patiently keeps trying while the agent is still starting, up to twenty
// times a second and a half apart, then makes one last call.
suspend fun <T> patiently(call: () -> Result<T>): Result<T> {
    repeat(20) {
        val r = withContext(Dispatchers.IO) { call() }
        // Only Starting is retried. A success or any other failure is returned at once.
        if (r.exceptionOrNull() !is Starting) return r
        delay(1_500)
    }
    // After 20 tries, about 30 seconds in all, this last result is returned whatever it is.
    return withContext(Dispatchers.IO) { call() }
}

// stream calls a method and hands each message to onMessage until it ends or
// dies. Null means a normal end; anything else is why not.
//
// It speaks the Connect streaming format: a 5-byte frame header per message,
// then JSON in the end frame.
//
// `connection`, when given, is set as soon as the call opens, so a caller can
// disconnect it; a failure after that counts as a normal end.
internal fun stream(
    method: String,
    request: ByteArray,
    connection: AtomicReference<HttpURLConnection?>? = null,
    onMessage: (ProtoReader) -> Unit,
): String? = runCatching {
    val conn = call(method, "application/connect+proto", 0)
    // The connection is published before anything is written, so the caller can cut it off at any
    // point. From then on any exception folds to a normal end (null).
    connection?.set(conn)
    DataOutputStream(conn.outputStream).use { out ->
        out.writeByte(0)
        out.writeInt(request.size)
        out.write(request)
    }
    if (conn.responseCode != 200) {
        val detail = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        // This returns from stream itself, because runCatching is inline.
        return refusal(conn, detail, method)
    }
    // Each frame is a flags byte, a big-endian length and the payload;
    // flag 2 marks the end frame.
    DataInputStream(conn.inputStream).use { input ->
        while (true) {
            // A stream that closes before the end frame throws EOFException here, which is treated
            // like any other failure.
            val flags = input.readUnsignedByte()
            val data = ByteArray(input.readInt())
            input.readFully(data)
            // The end frame ends the loop. With no "error" object the result is null, a normal
            // end; an error with no message reads "it stopped".
            if (flags and END_STREAM != 0) {
                return JSONObject(data.toString(Charsets.UTF_8)).optJSONObject("error")
                    ?.optString("message", "it stopped")
            }
            onMessage(ProtoReader(data))
        }
    }
}.fold(
    { null },
    { if (connection?.get() == null) plain(it).message ?: "the agent did not answer" else null },
)

// createTicket asks the agent to mint a join ticket. The expiry comes back in
// the reply rather than being computed here.
fun createTicket(ttlSeconds: Int = 600): Result<Ticket> =
    unary("CreateTicket", ProtoWriter().uint(1, ttlSeconds.toLong()).toByteArray()).map { bytes ->
        var payload = ""
        var qr = ""
        val expires = Ref.LongRef()
        ProtoReader(bytes).forEach { f, v ->
            when (f) {
                // The expiry is field 5 inside the nested ticket message at field 1; if it is
                // absent, it stays 0.
                1 -> v.inner?.forEach(TicketExpiresReader(expires))
                2 -> payload = v.string
                3 -> qr = v.string
            }
        }
        Ticket(payload, qr, expires.element)
    }

// answerJoin resolves a held join request: true admits the device, false
// turns it away.
fun answerJoin(key: String, matches: Boolean): Result<Unit> =
    unary(
        "AnswerJoin",
        ProtoWriter().message(1, nodeId(key)).uint(2, if (matches) 1 else 0).toByteArray(),
    ).map { }

// removeDevice takes a device off the office.
fun removeDevice(key: String): Result<Unit> =
    unary("RemoveMember", ProtoWriter().message(1, nodeId(key)).toByteArray()).map { }

// listDoors asks this phone's own agent for the doors it can see. A failure
// is an empty list rather than an error.
fun listDoors(): List<Door> =
    unary("ListDoors", byteArrayOf(), 4000).map { bytes ->
        buildList {
            ProtoReader(bytes).forEach { f, v ->
                if (f != 1) return@forEach
                val key = Ref.ObjectRef<String>().apply { element = "" }
                val name = Ref.ObjectRef<String>().apply { element = "" }
                v.inner?.forEach(DoorFieldHandler(name, key))
                // An entry missing either its key or its name is dropped rather than shown
                // half-filled.
                if (key.element.isNotEmpty() && name.element.isNotEmpty()) add(Door(key.element, name.element))
            }
        }
    }.getOrElse { emptyList() }

// knockDoor asks this phone's agent to knock on the named door and returns
// the ticket that comes back.
fun knockDoor(key: String): Result<String> =
    unary("KnockDoor", ProtoWriter().message(1, nodeId(key)).toByteArray(), 20_000).map { bytes ->
        var ticket = ""
        // If field 1 repeats, the last value wins; if it is absent, the ticket is empty.
        ProtoReader(bytes).forEach { f, v -> if (f == 1) ticket = v.string }
        ticket
    }

// renameHome names the home.
fun renameHome(name: String): Result<Unit> =
    unary("UpdateCluster", ProtoWriter().string(1, name).toByteArray()).map { }

// createHome opens a new home with the given name.
fun createHome(name: String): Result<Unit> =
    unary("CreateCluster", ProtoWriter().string(1, name).toByteArray(), timeoutMs = 20_000).map { }

// listCatalog reads the agent's catalog of models that can be downloaded.
fun listCatalog(): Result<List<CatalogModel>> = unary("ListCatalog", byteArrayOf()).map { bytes ->
    buildList {
        ProtoReader(bytes).forEach { f, v ->
            if (f != 1) return@forEach
            val name = Ref.ObjectRef<String>().apply { element = "" }
            val total = Ref.FloatRef()
            val active = Ref.FloatRef()
            val license = Ref.ObjectRef<String>().apply { element = "" }
            val quants = mutableListOf<Quant>()
            v.inner?.forEach(CatalogEntryFieldHandler(name, total, active, license, quants))
            // Unlike doors, a catalog entry is added even when its name is empty.
            add(CatalogModel(name.element, total.element, active.element, license.element, quants))
        }
    }
}

// listModels reads what this phone's agent has on disk.
fun listModels(): Result<List<StoredModel>> = unary("ListModels", byteArrayOf()).map { bytes ->
    buildList {
        ProtoReader(bytes).forEach { f, v ->
            if (f != 1) return@forEach
            val name = Ref.ObjectRef<String>().apply { element = "" }
            val size = Ref.LongRef()
            val done = Ref.BooleanRef()
            v.inner?.forEach(ModelFieldHandler(name, size, done))
            add(StoredModel(name.element, size.element, done.element))
        }
    }
}

// pullModel downloads a model into this phone's agent.
// progress is (stage, bytes done, bytes total).
fun pullModel(
    model: String,
    quant: String,
    onProgress: (String, Long, Long) -> Unit,
    onAdded: (String) -> Unit,
): String? = stream(
    "PullModel",
    ProtoWriter().string(1, model).string(3, quant).toByteArray(),
) { m ->
    // A progress message without a total reports 0 for it, so callers must not divide by it
    // unchecked.
    m.forEach(PullModelHandler(onProgress, onAdded))
}

// runModel loads a stored model; null when it loaded, otherwise why not.
fun runModel(model: String): String? =
    unary("RunModel", ProtoWriter().string(1, model).uint(2, 4).toByteArray(), timeoutMs = 60_000)
        .exceptionOrNull()?.message
