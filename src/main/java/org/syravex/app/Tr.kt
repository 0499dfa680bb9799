package org.syravex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * English is the source language written in the calls; Tr swaps those words
 * for the chosen language's.
 *
 * Each language is one flat `assets/i18n/<lang>.json` that maps the English
 * string to its translation. Whole strings match 1:1. A `{}` in a key is a
 * variable part of the English; in the translation `{N}` re-inserts the N-th
 * captured piece and a bare `{}` takes the next one in order, so the pieces
 * survive a different word order. A file that is missing or unreadable leaves
 * the language with no translations.
 */
object Tr {
    // Compose state, so reading it re-composes when the language changes.
    var language by mutableStateOf("en")
        private set

    // Keys without `{}`, the same keys lower-cased, and the `{}` keys as regexes.
    private var exact: Map<String, String> = emptyMap()
    private var lower: Map<String, String> = emptyMap()
    private var patterns: List<Pair<Regex, String>> = emptyList()

    /** Memo of already translated strings; cleared when the language changes. */
    private val seen = HashMap<String, String>()

    /** Languages with a translation file; any other code falls back to English. */
    private val spoken = setOf("uz", "ru")

    /** Adopt the stored language choice. */
    fun load(c: Context) = use(c, Languages.chosen(c).code)

    /** Load the words of [code] and switch to it. */
    fun use(c: Context, code: String) {
        val lang = if (code in spoken) code else "en"
        val all = if (lang == "en") emptyMap() else runCatching {
            val json = JSONObject(c.assets.open("i18n/$lang.json").bufferedReader().use { it.readText() })
            json.keys().asSequence().associateWith { json.getString(it) }
        }.getOrDefault(emptyMap())
        exact = all.filterKeys { "{}" !in it }
        lower = exact.mapKeys { it.key.lowercase() }
        // Longer patterns first, so the most specific key wins.
        patterns = all.filterKeys { "{}" in it }
            .map { (k, v) -> Regex("^" + k.split("{}").joinToString("(.+?)") { Regex.escape(it) } + "$",
                                    RegexOption.DOT_MATCHES_ALL) to v }
            .sortedByDescending { it.first.pattern.length }
        // Cleared before `language` changes, so later calls never get the previous language's
        // words.
        synchronized(seen) { seen.clear() }
        language = lang
    }

    /** Translate one string; `{N}` carry the English's slots over. */
    fun tr(s: String): String {
        if (language == "en" || s.isBlank()) return s
        synchronized(seen) { seen[s]?.let { return it } }
        val out = find(s) ?:
            // Otherwise translate each " · "-separated piece on its own.
            if (" \u00b7 " in s) s.split(" \u00b7 ").joinToString(" \u00b7 ") { find(it) ?: it } else s
        // Misses are memoized too, as the input itself.
        synchronized(seen) { seen[s] = out }
        return out
    }

    internal fun find(s: String): String? {
        exact[s]?.let { return it }
        // An all-caps string is looked up case-insensitively and returned in caps.
        if (s.any(Char::isLetter) && s == s.uppercase())
            // "SAVE" finds the key "Save" and returns its translation in caps.
            lower[s.lowercase()]?.let { return it.uppercase() }
        for ((re, to) in patterns) {
            val m = re.matchEntire(s) ?: continue
            // Captured pieces go through `tr` themselves, so translated words inside a slot are
            // translated too.
            val v = m.groupValues.drop(1).map(::tr)
            var i = 0
            // `{N}` is zero-based: with key "{} of {}" → "{1} dan {0}", "3 of 5" gives "5 dan 3".
            // A numbered slot does not advance `i`, and a missing index yields "".
            return Regex("\\{(\\d*)\\}").replace(to) { r ->
                r.groupValues[1].toIntOrNull()?.let { v.getOrNull(it) ?: "" } ?: v.getOrNull(i++) ?: ""
            }
        }
        return null
    }
}
