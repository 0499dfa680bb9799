/*
 * Keeps hourly counts of layer-token work and requests in private SharedPreferences, built from
 * samples of running counters. record turns each sample into a delta against the last stored
 * sample, then adds it to the current hour's entry in a JSON log keyed by yyyyMMddHH and to
 * lifetime totals. hours reads that log back, and lastDay and days rebuild 24-hour and per-day
 * views from it. count shortens large numbers for display.
 */
package org.syravex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Contadores locais de trabalho: camada×token e pedidos, somados por hora.
 *  Se um contador recebido diminui, a sessão recomeçou e o valor novo conta inteiro. */
object Work {
    private const val PREFS = "work"
    private val hourKey = SimpleDateFormat("yyyyMMddHH", Locale.ROOT)
    private fun workPrefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Soma o que cresceu desde a última amostra ao contador da hora; guarda 40 dias. */
    fun record(c: Context, layerTokens: Long, requests: Long) {
        val p = workPrefs(c)
        val lastToks = p.getLong("last_tokens", -1)
        val lastReqs = p.getLong("last_requests", -1)
        // A stored -1 means no earlier sample, so the first call only sets the baseline. After a
        // last value of 500, a sample of 800 adds 300, while 200 adds all 200.
        val dt = when { lastToks < 0 -> 0L; layerTokens >= lastToks -> layerTokens - lastToks; else -> layerTokens }
        val dr = when { lastReqs < 0 -> 0L; requests >= lastReqs -> requests - lastReqs; else -> requests }
        val log = runCatching { JSONObject(p.getString("log", "{}")!!) }.getOrElse { JSONObject() }
        if (dt > 0 || dr > 0) {
            val k = hourKey.format(Date())
            val cur = log.optJSONArray(k)
            // Each entry is a two-element array of tokens and requests, added onto whatever that
            // hour already holds.
            log.put(k, JSONArray().put((cur?.optLong(0) ?: 0L) + dt).put((cur?.optLong(1) ?: 0L) + dr))
            val cut = hourKey.format(Date(System.currentTimeMillis() - 40L * 24 * 3600_000))
            // Keys are compared as plain strings, which follows time order because the fixed-width
            // format sorts the same way. The keys are copied to a list before removal so the log
            // is not changed while being iterated.
            log.keys().asSequence().toList().filter { it < cut }.forEach(log::remove)
        }
        // The baseline is saved even when nothing grew, so a lower sample after a reset becomes
        // the new base.
        p.edit()
            .putLong("last_tokens", layerTokens).putLong("last_requests", requests)
            .putString("log", log.toString())
            .putLong("total_tokens", p.getLong("total_tokens", 0) + dt)
            .putLong("total_requests", p.getLong("total_requests", 0) + dr)
            .apply()
    }

    data class Hour(val layerTokens: Long, val requests: Long)

    fun hours(c: Context): Map<String, Hour> {
        /**
         * An unreadable log is read as empty.
         */
        val log = runCatching { JSONObject(workPrefs(c).getString("log", "{}")!!) }.getOrElse { JSONObject() }
        return log.keys().asSequence().associateWith { k ->
            val a = log.getJSONArray(k)
            Hour(a.optLong(0), a.optLong(1))
        }
    }

    /** Totais (camada×token, pedidos) desde sempre. */
    fun totalTokens(c: Context) = workPrefs(c).getLong("total_tokens", 0)
    fun totalRequests(c: Context) = workPrefs(c).getLong("total_requests", 0)

    /** Últimas 24 horas em ordem cronológica; horas sem registro contam zero. */
    fun lastDay(c: Context): List<Hour> {
        val h = hours(c)
        val now = Calendar.getInstance()
        return (23 downTo 0).map { back ->
            val t = now.clone() as Calendar
            // Cloning makes every step count back from the same instant.
            t.add(Calendar.HOUR_OF_DAY, -back)
            h[hourKey.format(t.time)] ?: Hour(0, 0)
        }
    }

    data class Day(val date: Date, val layerTokens: Long, val requests: Long, val from: Int?, val to: Int?)

    /** Agrega as horas nos últimos [count] dias (o mais recente por último). */
    fun days(c: Context, count: Int): List<Day> {
        val h = hours(c)
        val dayKey = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        return (count - 1 downTo 0).map { back ->
            val t = Calendar.getInstance(); t.add(Calendar.DAY_OF_YEAR, -back)
            val prefix = dayKey.format(t.time)
            // Sorting puts the earliest hour first. takeLast(2) reads the hour digits, so from and
            // to are null on days with no records.
            val keys = h.filterKeys { it.startsWith(prefix) }.toSortedMap()
            Day(t.time,
                keys.values.sumOf { it.layerTokens },
                keys.values.sumOf { it.requests },
                keys.keys.firstOrNull()?.takeLast(2)?.toInt(),
                keys.keys.lastOrNull()?.takeLast(2)?.toInt())
        }
    }
}

fun count(n: Long): String = when {
    // For example, 2_500_000 gives "2.5M", 12_345 gives "12k" and 1_234 gives "1.2k".
    n >= 1_000_000_000 -> "%.1fB".format(n / 1e9)
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 10_000 -> "%.0fk".format(n / 1e3)
    n >= 1_000 -> "%.1fk".format(n / 1e3)
    else -> n.toString()
}
