package org.syravex.app

import org.json.JSONObject

/**
 * One public cluster pool, with the price per million tokens it is listed at.
 */
data class PoolCluster(
    val id: String,
    val name: String,
    val kind: String,
    val model: String,
    val region: String,
    val pricePerMillion: Double,
    val online: Boolean = false,
    val devices: Int = 0,
    val memoryLent: Long = 0,
    val rings: Int = 0,
    val waiting: Int = 0,
    /// Tokens per second, or null when the listing has none.
    val tokensPerSecond: Double? = null,
    /// How the speed was obtained; "unknown" when not given.
    val speedIs: String = "unknown",
    /// This cluster's relays.
    val relays: List<String> = emptyList(),
) {
    /**
     * Writes only the listing fields, so status, speed and relays fall back to their defaults when
     * read back through from().
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("kind", kind).put("model", model)
        .put("region", region).put("pricePerMillion", pricePerMillion)

    /** Whether this cluster's kind accepts phones. */
    val takesPhones: Boolean get() = kind == "phones" || kind == "mixed"

    companion object {
        /**
         * Only "id" is required and throws when missing. Every other field falls back to empty,
         * zero, false or "unknown".
         */
        fun from(o: JSONObject) = PoolCluster(
            id = o.getString("id"),
            name = o.optString("name"),
            kind = o.optString("kind"),
            model = o.optString("model"),
            region = o.optString("region"),
            pricePerMillion = o.optDouble("pricePerMillion", 0.0),
            online = o.optBoolean("online"),
            devices = o.optInt("devices"),
            memoryLent = o.optLong("memoryLent"),
            rings = o.optInt("rings"),
            waiting = o.optInt("waiting"),
            tokensPerSecond = if (o.isNull("tokensPerSecond")) null else o.optDouble("tokensPerSecond"),
            speedIs = o.optString("speedIs", "unknown"),
            relays = o.optJSONArray("relays")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
        )
    }
}
