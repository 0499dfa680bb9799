package org.syravex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Rules: what this phone lends, and the conditions under which it lends it.
 * While any rule you turned on is not met, or the master switch is off, the
 * phone asks for its lending to be paused.
 */
object Rules {
    /** The three helping levels: the share of this phone's memory lent, in percent. */
    val SHARES = listOf(25, 50, 75)
    /** Temperature in °C from which the phone no longer counts as cool. */
    const val HOT_C = 43f

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("rules", Context.MODE_PRIVATE)
    /** The helping level, an index into [SHARES]. */
    fun level(c: Context) = prefs(c).getInt("level", 1)
    /** What the given level gives, in bytes, for this phone's memory. */
    fun gives(c: Context, level: Int = Rules.level(c)): Long = readDevice(c).memoryBytes * SHARES[level.coerceIn(0, 2)] / 100
    /**
     * Each rule is on until turned off.
     */
    fun charging(c: Context) = prefs(c).getBoolean("charging", true)
    fun wifi(c: Context) = prefs(c).getBoolean("wifi", true)
    fun cool(c: Context) = prefs(c).getBoolean("cool", true)
    /** A master switch. On, the phone lends nothing until it is turned back on. */
    fun off(c: Context) = prefs(c).getBoolean("off", false)

    /**
     * A value that is not Boolean is cast to Int, so any other type throws. apply runs on its own
     * thread because it makes a network call.
     */
    fun set(c: Context, key: String, value: Any) { prefs(c).edit().apply { if (value is Boolean) putBoolean(key, value) else putInt(key, value as Int) }.apply(); Thread { apply(c) }.start() }

    /** Every rule named in words, from the rules you turned on, paired with whether it is true right now. */
    fun conditions(c: Context, d: DeviceState): List<Triple<String, Boolean, String>> {
        val out = mutableListOf<Triple<String, Boolean, String>>()
        if (charging(c)) out += Triple("It is charging", d.charging, if (d.charging) "now" else "not now")
        if (wifi(c)) out += Triple("It is on Wi-Fi", d.wifi, if (d.wifi) "now" else "not now")
        // A missing temperature counts as cool, since 0 is below HOT_C.
        if (cool(c)) out += Triple("It stays cool", (d.temperatureC ?: 0f) < HOT_C, d.temperatureC?.let { "%.0f °C".format(it) } ?: "now")
        return out
    }

    /**
     * Read the conditions and send this phone's lending budget to match. When the switch is
     * off or any chosen condition is unmet, the budget carries a pause flag.
     * Returns true when the call answers 200.
     */
    fun apply(c: Context): Boolean {
        val d = readDevice(c)
        val v = conditions(c, d)
        val unmet = v.filter { !it.second }.map { it.first }
        val pause = off(c) || unmet.isNotEmpty()
        if (pause) Log.i("Syravex", "paused: ${if (off(c)) "turned off" else unmet.joinToString()}")
        // Field 1 is the bytes lent: 8,000,000,000 bytes at level 1 gives 4,000,000,000. Field 5
        // is written only when paused. Clamping keeps a bad stored level inside SHARES.
        val budget = ProtoWriter().uint(1, d.memoryBytes * SHARES[level(c).coerceIn(0, 2)] / 100).also { if (pause) it.uint(5, 1L) }
        // Any thrown error, including from call, returns false.
        return try {
            val connection = call("SetBudget", "application/proto", 3000)
            connection.outputStream.use { it.write(ProtoWriter().message(1, budget.toByteArray()).toByteArray()) }
            connection.responseCode == 200
        } catch (_: Throwable) { false }
    }
}
