package org.syravex.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Locally persisted conversations, stored as JSON in chats.json and kept newest first.
object Chats {
    private var file: File? = null
    private val state = mutableStateOf<List<Conversation>>(emptyList())
    val all: List<Conversation> get() = state.value

    /** Load the saved conversations once. A missing or damaged file yields an empty list. */
    fun load(ctx: Context) {
        // Only the first call loads; later calls return at once, even with another Context.
        if (file != null) return
        val f = File(ctx.filesDir, "chats.json")
        file = f
        // Any parse failure, including one entry lacking id, title, updated or said, drops every
        // conversation, not just the bad entry.
        state.value = runCatching {
            val a = JSONArray(f.readText())
            (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                val s = c.getJSONArray("said")
                Conversation(c.getString("id"), c.getString("title"), c.getLong("updated"),
                    (0 until s.length()).map { k ->
                        val x = s.getJSONObject(k)
                        // Fields added later are optional and default to zero, or null for proof.
                        Said(x.getString("role"), x.getString("text"), x.optDouble("seconds", 0.0).toFloat(),
                            x.optInt("paths"), x.optInt("agreed"), x.optDouble("credits", 0.0),
                            x.optJSONObject("proof")?.toString())
                    },
                    c.optJSONObject("pool")?.let { PoolCluster.from(it) })
            }
        }.getOrDefault(emptyList()).sortedByDescending { it.updated }
    }
    /**
     * The entry with the same id is replaced, then the list is re-sorted by updated, so a put with
     * an older timestamp does not stay first.
     */
    fun put(c: Conversation) { state.value = (listOf(c) + state.value.filter { it.id != c.id }).sortedByDescending { it.updated }; save() }
    fun remove(id: String) { state.value = state.value.filter { it.id != id }; save() }
    private fun save() {
        val a = JSONArray()
        for (c in state.value) a.put(JSONObject().put("id", c.id).put("title", c.title).put("updated", c.updated)
            .put("said", JSONArray(c.said.map { s ->
                JSONObject().put("role", s.role).put("text", s.text).put("seconds", s.seconds)
                    .put("paths", s.paths).put("agreed", s.agreed).put("credits", s.credits)
                    // The proof, if any, is stored with its message.
                    .also { o -> s.proof?.let { o.put("proof", JSONObject(it)) } }
            })).also { o -> c.pool?.let { o.put("pool", it.json()) } })
        // Nothing is written before load() has set the file.
        file?.let { f ->
            // Write to a temporary file, then rename it over the original.
            val tmp = File(f.path + ".new")
            // If writing chats.json.new throws, the rename never runs and chats.json keeps its old
            // contents.
            tmp.writeText(a.toString())
            tmp.renameTo(f)
        }
    }
}
