/*
 * Keeps the theme choice as Compose state, so readers recompose when it changes, and saves it in
 * private preferences under "theme"; load restores it and choose sets and saves it.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The app's theme: day or dark. Choice persists; "system" follows the OS. */
object Theme {
    /** "system" | "day" | "dark" */
    var choice: String by mutableStateOf("system")
    var systemDay: Boolean by mutableStateOf(false)
    /**
     * "day" and "dark" force the result; any other value, even an unknown stored one, falls back
     * to systemDay.
     */
    val day get() = when (choice) { "day" -> true; "dark" -> false; else -> systemDay }
    fun load(c: Context) {
        choice = c.getSharedPreferences("syravex", Context.MODE_PRIVATE).getString("theme", "system") ?: "system"
    }
    fun choose(c: Context, value: String) {
        choice = value
        c.getSharedPreferences("syravex", Context.MODE_PRIVATE).edit().putString("theme", value).apply()
    }
}
