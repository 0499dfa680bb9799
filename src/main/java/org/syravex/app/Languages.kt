package org.syravex.app

import android.content.Context
import java.util.Locale

/** A language the app can speak: its code, its own name and its English name. */
data class Language(val code: String, val native: String, val english: String)

/** The languages on offer and the one chosen, kept in the app's preferences. */
object Languages {
    val all = listOf(
        Language("en", "English", "English"),
        Language("uz", "O‘zbekcha", "Uzbek"),
        Language("ru", "Русский", "Russian"),
    )

    private fun prefs(c: Context) = c.getSharedPreferences("syravex", Context.MODE_PRIVATE)

    /** The stored choice; before any, the phone's own language when it is on offer, else English. */
    fun chosen(c: Context): Language {
        val code = prefs(c).getString("language", null) ?: Locale.getDefault().language
        return all.firstOrNull { it.code == code } ?: all[0]
    }

    /** Keeps the choice and switches the app's words to it. */
    fun choose(c: Context, code: String) {
        prefs(c).edit().putString("language", code).apply()
        Tr.use(c, code)
    }

    /** The system turn that asks the model to answer in the chosen language; none for English. */
    fun system(c: Context): Said? =
        chosen(c).takeIf { it.code != "en" }?.let { Said("system", "Always answer in ${it.english} (${it.native}).") }
}
