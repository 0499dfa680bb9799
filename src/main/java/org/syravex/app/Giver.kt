package org.syravex.app

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.io.File

/**
 * Runs this phone as a giver in the pool: starts the bundled node, reads its key
 * and joins a cluster. Opt-in; off by default.
 */
object Giver {
    const val API = "http://127.0.0.1:7601"
    // Arguments for the bundled node: local API plus a listen address on all interfaces.
    val ARGS = listOf("serve", "--api", "127.0.0.1:7601", "--listen", "0.0.0.0:7701")

    private fun prefs(c: Context) = c.getSharedPreferences("giver", Context.MODE_PRIVATE)
    fun data(c: Context) = File(c.filesDir, "pool")

    /** User opted in. */
    fun on(c: Context): Boolean = prefs(c).getBoolean("on", false)
    fun cluster(c: Context): PoolCluster? =
        prefs(c).getString("cluster", null)?.let { runCatching { PoolCluster.from(JSONObject(it)) }.getOrNull() }
    /** Probation end time reported by the service; 0 when none. */
    fun probationUntil(c: Context): Long = prefs(c).getLong("probation", 0L)

    /**
     * Opt in: start the node, read its key, declare on `target` (or "auto" when
     * null) and join. Blocking; reports the joined cluster.
     */
    fun give(context: Context, target: PoolCluster?): Result<PoolCluster> = runCatching {
        val ctx = context.applicationContext

        // Already giving to this cluster and the node is joined: nothing to re-declare.
        val placed = cluster(ctx)
        // Returns early only when the giver is opted in and the node reports it has joined.
        // Otherwise the declaration and join are repeated.
        if (placed != null && (target == null || target.id == placed.id) && on(ctx)) {
            if (fetchCluster(API)?.joined == true) return@runCatching placed
        }

        // Switching clusters: turn the giver off and wipe the old local state first.
        if (placed != null && target != null && target.id != placed.id) {
            // The off flag is written before NodeService.giver runs, so the service sees the giver
            // as off. The old data and cluster are cleared after that.
            prefs(ctx).edit().putBoolean("on", false).apply()
            NodeService.giver(ctx)
            data(ctx).deleteRecursively()
            prefs(ctx).edit().remove("cluster").apply()
        }

        prefs(ctx).edit().putBoolean("on", true).apply()
        NodeService.giver(ctx)

        // Wait for the node to expose its key.
        var key: String? = null
        // Polls the node up to 60 times, 500 ms apart, so it waits about 30 seconds at most. It
        // stops as soon as a key appears, and throws below if none does.
        repeat(60) { if (key == null) { key = fetchKey(); if (key == null) Thread.sleep(500) } }
        val device = key ?: throw Exception("This phone's giver did not start. Try again in a minute.")

        // Each value is divided by 1000, so 2500 becomes 2.5.
        val times = JSONObject(Pool.times.mapValues { it.value / 1000.0 })
        val decl = JSONObject()
            .put("device", device)
            .put("platform", "android")
            .put("cluster", target?.id ?: "auto")
            .put("times", times)
        val r = Account.authed(ctx) { Account.call("POST", "/pool/give", decl, it) }
        val cid = r.getString("cluster")

        // Join request for the local node, built from the service's answer.
        val join = ProtoWriter()
            .message(1, unhex(cid))
            .string(2, r.optString("name"))
            .message(3, Base64.decode(r.getString("token"), Base64.DEFAULT))
            .message(4, unhex(r.getString("anchor")))
        r.optJSONArray("relays")?.let { a -> for (i in 0 until a.length()) join.string(5, a.getString(i)) }
        r.optJSONArray("addrs")?.let { a -> for (i in 0 until a.length()) join.string(6, a.getString(i)) }
        val jc = call("JoinPool", "application/proto", 15000, API)
        jc.outputStream.use { it.write(join.toByteArray()) }
        // On a non-200 answer, uses the "message" field of a JSON error body when it is non-empty.
        // Otherwise uses the generic text.
        if (jc.responseCode != 200) {
            val msg = jc.errorStream?.use { String(it.readBytes()) }.orEmpty()
            throw Exception(runCatching { JSONObject(msg).optString("message") }.getOrNull()
                ?.ifEmpty { null } ?: "The giver could not join the cluster.")
        }
        jc.disconnect()

        // Fields the service does not return come from target. With "auto" they fall back to
        // "phones", empty strings and 0.0.
        val joined = PoolCluster(cid, r.optString("name"), target?.kind ?: "phones", target?.model ?: "", target?.region ?: "", target?.pricePerMillion ?: 0.0)
        prefs(ctx).edit()
            .putString("cluster", joined.json().toString())
            .putLong("probation", r.optLong("probationUntil"))
            .apply()
        joined
    }

    /** Opt out: turn the giver off and let the node service react in the background. */
    fun stop(c: Context) {
        prefs(c).edit().putBoolean("on", false).apply()
        val ctx = c.applicationContext
        // NodeService.giver runs on its own thread, so stop() returns without waiting for it.
        Thread {
            NodeService.giver(ctx)
        }.start()
    }

    /**
     * A key counts only when the node lists itself and the key has exactly 64 characters. Any
     * other length is treated as not ready yet.
     */
    private fun fetchKey(): String? =
        fetchCluster(API)?.members?.firstOrNull { it.self }
            ?.key?.takeIf { it.length == 64 }

    /**
     * Reads two hex digits per byte, so "0aff" gives [10, -1]. An odd trailing digit is dropped. A
     * non-hex digit throws, which makes give() return a failure.
     */
    private fun unhex(x: String): ByteArray = ByteArray(x.length / 2) { x.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Whether the giver should run now: opted in, not switched off by the rules,
     * and every condition holds for this device (always when no cluster is stored).
     */
    fun shouldRun(c: Context): Boolean {
        if (!on(c) || Rules.off(c)) return false
        cluster(c) ?: return true
        return Rules.conditions(c, readDevice(c)).all { it.second }
    }

}
