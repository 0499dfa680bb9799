package org.syravex.app

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The public pools listed by the centre, and how far each is from this phone. */
object Pool {
    /** Cluster id → milliseconds to reach its first relay, as last measured. */
    val times: MutableMap<String, Long> = ConcurrentHashMap()

    suspend fun clusters(): Result<List<PoolCluster>> = withContext(Dispatchers.IO) {
        runCatching {
            val a = Account.call("GET", "/pools").getJSONArray("pools")
            (0 until a.length()).map { PoolCluster.from(a.getJSONObject(it)) }
        }
    }

    /** Times a TCP connect to each cluster's first relay ("host:port"); unreachable ones are left out. */
    suspend fun measure(list: List<PoolCluster>) = withContext(Dispatchers.IO) {
        for (c in list) {
            val relay = c.relays.firstOrNull() ?: continue
            val host = relay.substringBeforeLast(':')
            val port = relay.substringAfterLast(':').toIntOrNull() ?: continue
            runCatching {
                val t = System.nanoTime()
                Socket().use { it.connect(InetSocketAddress(host, port), 3_000) }
                times[c.id] = (System.nanoTime() - t) / 1_000_000
            }
        }
    }
}

private fun speed(path: String): HttpURLConnection =
    (URL(Account.API + path).openConnection() as HttpURLConnection).apply { connectTimeout = 5_000; readTimeout = 15_000 }

/** Round trip to the centre in milliseconds; null when it does not answer. */
fun ping(): Long? = runCatching {
    val t = System.nanoTime()
    val c = speed("/speed/ping")
    try { if (c.responseCode != 200) return null; c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    (System.nanoTime() - t) / 1_000_000
}.getOrNull()

/** Download speed from the centre in megabits a second; null when it fails. */
fun download(): Float? = runCatching {
    val size = 4_000_000
    val t = System.nanoTime()
    val c = speed("/speed/download?bytes=$size")
    var got = 0L
    val buffer = ByteArray(64 * 1024)
    try { c.inputStream.use { s -> while (true) { val n = s.read(buffer); if (n < 0) break; got += n } } } finally { c.disconnect() }
    val seconds = (System.nanoTime() - t) / 1e9
    (got * 8 / 1e6 / seconds).toFloat()
}.getOrNull()

/** How fast this phone hashes, in MB a second: SHA-256 over 1 MB blocks for about half a second. */
fun hashRate(): Float {
    val block = ByteArray(1 shl 20) { it.toByte() }
    val sha = MessageDigest.getInstance("SHA-256")
    val t = System.nanoTime()
    var blocks = 0
    do { sha.update(block); blocks++ } while (System.nanoTime() - t < 500_000_000L)
    sha.digest()
    return (blocks / ((System.nanoTime() - t) / 1e9)).toFloat()
}
