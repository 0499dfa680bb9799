// Stand-in helpers (stubs/, not part of the app): the protobuf wire format and the small HTTP
// pieces that the node and centre stand-ins share, written for them from the app's calls.
package org.syravex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

/** Writes one protobuf message; numbers are always written, so a 0 is present too. */
class Pb {
    private val out = ByteArrayOutputStream()

    private fun varint(value: Long) {
        var v = value
        while (v and 0x7fL.inv() != 0L) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())
    fun num(field: Int, value: Long) = apply { tag(field, 0); varint(value) }
    fun flag(field: Int, on: Boolean) = apply { if (on) num(field, 1) }
    fun bytes(field: Int, value: ByteArray) = apply { tag(field, 2); varint(value.size.toLong()); out.write(value) }
    fun str(field: Int, value: String) = apply { if (value.isNotEmpty()) bytes(field, value.toByteArray()) }
    fun msg(field: Int, value: Pb) = bytes(field, value.toBytes())
    fun f32(field: Int, value: Float) = apply {
        tag(field, 5)
        val bits = value.toRawBits()
        for (i in 0..3) out.write(bits ushr (8 * i) and 0xff)
    }

    /** A node id: the key bytes as field 1 of a small message. */
    fun id(field: Int, hex: String) = msg(field, Pb().bytes(1, unhex(hex)))
    fun toBytes(): ByteArray = out.toByteArray()
}

/** Reads one protobuf message into its fields: varints and fixed32 as Long, the rest as bytes. */
class Fields(bytes: ByteArray) {
    private val all = mutableMapOf<Int, MutableList<Any>>()

    init {
        var at = 0
        fun varint(): Long {
            var v = 0L
            var shift = 0
            while (true) {
                val c = bytes[at++].toInt()
                v = v or ((c and 0x7f).toLong() shl shift)
                if (c and 0x80 == 0) return v
                shift += 7
            }
        }
        while (at < bytes.size) {
            val key = varint()
            val value: Any = when ((key and 7).toInt()) {
                0 -> varint()
                1 -> { at += 8; 0L }
                2 -> { val n = varint().toInt(); bytes.copyOfRange(at, at + n).also { at += n } }
                5 -> { var v = 0L; for (i in 0..3) v = v or ((bytes[at + i].toLong() and 0xff) shl (8 * i)); at += 4; v }
                else -> throw IllegalArgumentException("unknown wire type ${key and 7}")
            }
            all.getOrPut((key ushr 3).toInt()) { mutableListOf() } += value
        }
    }

    fun num(field: Int): Long = all[field]?.last() as? Long ?: 0L
    fun raw(field: Int): ByteArray? = all[field]?.last() as? ByteArray
    fun str(field: Int): String = raw(field)?.let { String(it) } ?: ""
    fun msgs(field: Int): List<Fields> = all[field].orEmpty().filterIsInstance<ByteArray>().map(::Fields)
    fun strs(field: Int): List<String> = all[field].orEmpty().filterIsInstance<ByteArray>().map { String(it) }

    /** The hex key of the node id at this field, or "". */
    fun id(field: Int): String = raw(field)?.let { Fields(it).raw(1)?.hex() } ?: ""
}

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
fun unhex(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hex()
fun random(bytes: Int): ByteArray = ByteArray(bytes).also { SecureRandom().nextBytes(it) }

/** An HTTP server on the loopback address only, each exchange on its own daemon thread. */
fun loopback(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).apply {
        createContext("/") { ex ->
            try { handle(ex) } catch (_: java.io.IOException) {} catch (e: Exception) { e.printStackTrace() } finally { ex.close() }
        }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        start()
    }

fun HttpExchange.body(): ByteArray = requestBody.use { it.readBytes() }
fun HttpExchange.json(): JSONObject = runCatching { JSONObject(String(body())) }.getOrElse { JSONObject() }

fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

fun HttpExchange.send(status: Int, json: JSONObject) = send(status, json.toString().toByteArray(), "application/json")

/** The query string as a map, decoded. */
fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split('&').filter { '=' in it }
    .associate { p -> p.substringBefore('=') to java.net.URLDecoder.decode(p.substringAfter('='), "UTF-8") }

/** The value after `--name` in a command line, if given. */
fun Array<String>.flag(name: String): String? = indexOf("--$name").takeIf { it >= 0 && it + 1 < size }?.let { this[it + 1] }

/**
 * An answer made from the question itself, the same way each time for the same question: sums are
 * worked out, greetings answered, anything else is taken apart into its words. `by` names what
 * answers it.
 */
fun answerTo(question: String, by: String): String {
    val q = question.trim()
    val sum = Regex("""(-?\d+(?:\.\d+)?)\s*([-+*/x×÷])\s*(-?\d+(?:\.\d+)?)""").find(q)
    if (sum != null) {
        val (a, op, b) = sum.destructured
        val x = a.toDouble()
        val y = b.toDouble()
        val r = when (op) { "+" -> x + y; "-" -> x - y; "/", "÷" -> if (y == 0.0) Double.NaN else x / y; else -> x * y }
        val shown = if (r.isNaN()) "not a number: nothing divides by zero" else if (r == Math.rint(r)) "%.0f".format(r) else "%.4f".format(r).trimEnd('0')
        return "$a $op $b is $shown."
    }
    val words = Regex("""[\p{L}\p{N}']+""").findAll(q).map { it.value }.toList()
    if (words.isEmpty()) return "There is no question to answer yet: write one and ask again."
    val greetings = setOf("hi", "hello", "hey", "salom", "привет", "здравствуйте")
    if (words.size <= 3 && words.any { it.lowercase() in greetings }) return "Hello! This is $by. Ask me anything."
    val topics = words.filter { it.length > 3 }.sortedByDescending { it.length }.distinct().take(3)
    val about = if (topics.isEmpty()) words.joinToString(" ") else topics.joinToString(", ")
    return "You asked about $about. " +
        "Your question has ${words.size} ${if (words.size == 1) "word" else "words"}" +
        (if (q.endsWith("?")) " and ends as a question" else "") + "; its longest word is “${words.maxBy { it.length }}”. " +
        "This answer was made by $by."
}

/** The pieces an answer is streamed in: one word with its following space each. */
fun pieces(text: String): List<String> = Regex("""\S+\s*""").findAll(text).map { it.value }.toList()
