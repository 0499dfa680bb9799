/*
 * A singleton function that returns the code string of a Language.
 */
package org.syravex.app

internal object LanguageCodeOf : (Language) -> String {
    override fun invoke(language: Language): String {
        return language.code
    }
}
