/*
 * Keeps four app settings in the private "syravex" shared preferences. Each getter reads its key
 * from storage on every access and nothing is cached. Each setter writes through apply(), which
 * commits in the background.
 */
package org.syravex.app

import android.content.Context

/// What the app remembers between launches.
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("syravex", Context.MODE_PRIVATE)

    /**
     * Reads false until the key is first written, and likewise for careful.
     */
    var settled: Boolean
        get() = prefs.getBoolean("settled", false)
        set(value) = prefs.edit().putBoolean("settled", value).apply()

    var careful: Boolean
        get() = prefs.getBoolean("careful", false)
        set(value) = prefs.edit().putBoolean("careful", value).apply()

    /// Zero when never set.
    var answerSeconds: Float
        get() = prefs.getFloat("answer_seconds", 0f)
        set(value) = prefs.edit().putFloat("answer_seconds", value).apply()

    /// Zero when never set.
    var answerLimit: Int
        get() = prefs.getInt("answer_limit", 0)
        set(value) = prefs.edit().putInt("answer_limit", value).apply()
}
