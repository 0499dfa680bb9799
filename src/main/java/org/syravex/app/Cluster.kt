/*
 * Talks to a local agent over HTTP using the Connect protocol with protobuf bodies. Unary calls
 * read the cluster state or set a resource budget, while streaming calls join a cluster or ask a
 * question. call builds every POST connection. fetchCluster decodes the GetCluster reply through
 * the plan and member helpers into one ClusterView. joinCluster and ask write a single enveloped
 * request frame, then read framed replies until one carries END_STREAM, reporting each step
 * through a callback, and ask also reads the shared answerLimit.
 */
package org.syravex.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Bit in a Connect envelope's flags byte that marks the final frame, whose payload is JSON
 * trailers instead of a protobuf message.
 */
const val END_STREAM = 2

/**
 * Sent as field 2 of every Ask request; volatile so that a value set on one thread is seen by the
 * thread running ask.
 */
@Volatile var answerLimit = 0

val API = "http://127.0.0.1:${Edition.apiPort}"
/**
 * Indexed by the platform number a device reports, and member maps any index outside this list to
 * "Unknown".
 */
private val PLATFORMS = listOf("Unknown", "Linux", "Windows", "macOS", "Android", "iOS", "Browser")

/**
 * The connect timeout is fixed at 1.5 seconds, while the read timeout comes from the caller, and
 * the streaming calls pass 0, which HttpURLConnection treats as no read timeout.
 */
fun call(method: String, contentType: String, timeoutMs: Int, base: String = API): HttpURLConnection {
    return (URL("$base/syravex.v1.ClusterService/$method").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 1_500
        readTimeout = timeoutMs
        setRequestProperty("Content-Type", contentType)
        setRequestProperty("Connect-Protocol-Version", "1")
    }
}

/** Null when the agent cannot be reached or its answer cannot be read. */
fun fetchCluster(base: String = API): ClusterView? = runCatching {
    val connection = call("GetCluster", "application/proto", 3_000, base)
    // The request body is empty.
    connection.outputStream.use { }
    // A reachable agent that answers with anything but 200 yields an empty view rather than null,
    // so callers can tell a refusal from an agent that cannot be reached.
    if (connection.responseCode != 200) return ClusterView("", emptyList(), 0)
    val body = connection.inputStream.use { it.readBytes() }

    var name = ""
    var selfKey = ""
    var joined = false
    var plan: Plan? = null
    val online = mutableSetOf<String>()
    val tokens = mutableMapOf<String, Long>()
    val devices = mutableListOf<Member>()

    // Only field 1 of the reply is decoded, and its inner fields fill the locals above, with
    // fields 3 and 4 repeating once per device and once per online node.
    ProtoReader(body).forEach { field, value ->
        if (field != 1) return@forEach
        value.inner?.forEach { f, v ->
            when (f) {
                // Only the presence of field 1 counts, so its value is never read.
                1 -> joined = true
                2 -> name = v.string
                3 -> devices += member(v.inner!!)
                // A node entry carries its key in hex under nested field 1 and today's token count
                // under field 10, and an entry without a key is recorded under an empty key.
                4 -> {
                    var node = ""
                    var today = 0L
                    v.inner?.forEach { t, x ->
                        if (t == 1) x.inner?.forEach { k, key -> if (k == 1) node = key.hex }
                        if (t == 10) today = x.number
                    }
                    online += node
                    tokens[node] = today
                }
                // A plan with no parts is dropped, and a later non-empty plan replaces an earlier
                // one.
                5 -> plan(v.inner!!).takeIf { it.parts.isNotEmpty() }?.let { plan = it }
                6 -> v.inner?.forEach { k, key -> if (k == 1) selfKey = key.hex }
            }
        }
    }

    // The local device always counts as online, and layersHere is the span of its own part, so a
    // part from 8 to 20 gives 12, while a replica or a device absent from the plan gives 0.
    ClusterView(
        name = name,
        members = devices.map { it.copy(online = it.key == selfKey || it.key in online, self = it.key == selfKey) },
        layersHere = plan?.parts?.get(selfKey)?.let { if (it.replica) 0 else it.end - it.begin } ?: 0,
        joined = joined,
        plan = plan,
        tokensToday = tokens[selfKey] ?: 0,
    )
}.getOrNull()

/**
 * Field 2 holds the model name and layer count, and fields 4 and 5 assign layer ranges to devices
 * as stages and replicas.
 */
private fun plan(reader: ProtoReader): Plan {
    var model = ""
    var layers = 0
    val parts = mutableMapOf<String, Part>()
    var stage = 0
    reader.forEach { field, value ->
        when (field) {
            2 -> value.inner?.forEach { f, v ->
                when (f) { 1 -> model = v.string; 4 -> layers = v.number.toInt() }
            }
            4, 5 -> {
                var key = ""
                var begin = 0
                var end = 0
                value.inner?.forEach { f, v ->
                    when (f) {
                        1 -> v.inner?.forEach { k, id -> if (k == 1) key = id.hex }
                        2 -> begin = v.number.toInt()
                        3 -> end = v.number.toInt()
                    }
                }
                // Only the first field-4 entry gets true as the third Part argument, because
                // stage++ is 0 just once. A repeated stage key overwrites, but a replica never
                // replaces an existing key, so stages A and B followed by replica A leave A as a
                // non-replica stage.
                if (field == 4) parts[key] = Part(begin, end, stage++ == 0, false)
                else parts.putIfAbsent(key, Part(begin, end, false, replica = true))
            }
        }
    }
    return Plan(model, layers, parts)
}

/**
 * online and self always start false here, and fetchCluster sets them from the node list and the
 * local key.
 */
private fun member(device: ProtoReader): Member {
    var key = ""
    var name = ""
    var platform = 0
    var memory = 0L
    device.forEach { f, v ->
        when (f) {
            1 -> v.inner?.forEach { k, id -> if (k == 1) key = id.hex }
            2 -> name = v.string
            3 -> platform = v.number.toInt()
            7 -> memory = v.number
        }
    }
    return Member(
        key = key,
        name = name.ifEmpty { "device" },
        platform = PLATFORMS.getOrElse(platform) { "Unknown" },
        memoryBytes = memory,
        online = false,
        self = false,
    )
}

/**
 * Every outcome, errors included, arrives through onStep, which may be called several times, and
 * nothing is thrown to the caller.
 */
fun joinCluster(ticket: String, name: String, onStep: (JoinStep) -> Unit) {
    runCatching {
        val connection = call("JoinCluster", "application/connect+proto", timeoutMs = 0)
        val body = ProtoWriter().string(1, ticket.trim()).string(2, name.trim()).toByteArray()
        // A Connect envelope has a flags byte of 0 (uncompressed, not final), a four-byte
        // big-endian length, then the message.
        DataOutputStream(connection.outputStream).use { out ->
            out.writeByte(0)
            out.writeInt(body.size)
            out.write(body)
        }
        if (connection.responseCode != 200) {
            val answer = connection.errorStream?.use { it.readBytes().decodeToString() } ?: ""
            // A refusal body is read as JSON with a message field, and an unreadable or blank
            // message falls back to a fixed text.
            onStep(JoinStep.Failed(runCatching { JSONObject(answer).optString("message") }.getOrNull().orEmpty().ifEmpty { "the agent refused the request" }))
            return
        }
        DataInputStream(connection.inputStream).use { input ->
            while (true) {
                // Each reply frame has the same five-byte header, and if the stream ends before a
                // final frame, the read throws and onFailure reports it.
                val flags = input.readUnsignedByte()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                if ((flags and END_STREAM) != 0) {
                    // The final frame reports a failure only when its trailers hold an "error"
                    // object, and otherwise the loop ends with no further step.
                    JSONObject(payload.decodeToString()).optJSONObject("error")?.let {
                        onStep(JoinStep.Failed(it.optString("message", "the join failed")))
                    }
                    break
                }
                ProtoReader(payload).forEach { field, value ->
                    when (field) {
                        // Each repeated entry under field 1 is one symbol, with its emoji in field
                        // 1 and its label in field 2, and an empty symbol becomes a pair of empty
                        // strings.
                        1 -> onStep(JoinStep.Symbols(buildList {
                            value.inner?.forEach { f, symbol ->
                                if (f != 1) return@forEach
                                var emoji = ""
                                var label = ""
                                symbol.inner?.forEach { k, sv ->
                                    when (k) { 1 -> emoji = sv.string; 2 -> label = sv.string }
                                }
                                add(emoji to label)
                            }
                        }))
                        2 -> onStep(JoinStep.Joined(value.string))
                    }
                }
            }
        }
    }.onFailure { onStep(JoinStep.Failed(it.message ?: "the agent did not answer")) }
}

/**
 * The budget is nested as a message in field 1, and any exception, timeout included, counts as
 * false.
 */
fun setBudget(memoryBytes: Long, cores: Int): Boolean = runCatching {
    val connection = call("SetBudget", "application/proto", 3_000)
    val budget = ProtoWriter().uint(1, memoryBytes).uint(2, cores).toByteArray()
    connection.outputStream.use { it.write(ProtoWriter().message(1, budget).toByteArray()) }
    connection.responseCode == 200
}.getOrDefault(false)

/**
 * History pairs go out as alternating user and assistant turns in field 6, oldest first.
 */
fun ask(prompt: String, history: List<Pair<String, String>>, onStep: (AskStep) -> Unit) {
    runCatching {
        val connection = call("Ask", "application/connect+proto", timeoutMs = 0)
        val writer = ProtoWriter().string(1, prompt).uint(2, answerLimit)
        for ((question, answer) in history) {
            writer.message(6, ProtoWriter().string(1, "user").string(2, question).toByteArray())
            writer.message(6, ProtoWriter().string(1, "assistant").string(2, answer).toByteArray())
        }
        // The prompt is sent both as field 1 and as the last user turn after the history.
        writer.message(6, ProtoWriter().string(1, "user").string(2, prompt).toByteArray())
        val body = writer.toByteArray()
        DataOutputStream(connection.outputStream).use { out ->
            out.writeByte(0)
            out.writeInt(body.size)
            out.write(body)
        }
        if (connection.responseCode != 200) {
            onStep(AskStep.Failed("the agent refused the question (${connection.responseCode})"))
            return
        }
        DataInputStream(connection.inputStream).use { input ->
            while (true) {
                val flags = input.readUnsignedByte()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                if ((flags and END_STREAM) != 0) {
                    JSONObject(payload.decodeToString()).optJSONObject("error")?.let {
                        onStep(AskStep.Failed(it.optString("message", "no answer")))
                    }
                    break
                }
                // Text pieces arrive in order under field 1, so callers append them, and field 2
                // carries the token count, time to first token and time per output token before
                // the final frame.
                ProtoReader(payload).forEach { field, value ->
                    when (field) {
                        1 -> onStep(AskStep.Piece(value.string))
                        2 -> {
                            var tokens = 0
                            var ttft = 0f
                            var tpot = 0f
                            value.inner?.forEach { f, v ->
                                when (f) { 2 -> tokens = v.number.toInt(); 3 -> ttft = v.float; 4 -> tpot = v.float }
                            }
                            onStep(AskStep.Done(tokens, ttft, tpot))
                        }
                    }
                }
            }
        }
    }.onFailure { onStep(AskStep.Failed(it.message ?: "the agent did not answer")) }
}
