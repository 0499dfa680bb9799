/*
 * Turns a per-language key function into a lookup by index over items; out-of-range indexes throw.
 */
package org.syravex.app

internal class LanguageKeyLookup(
    private val key: (Language) -> Any,
    private val items: List<Language>,
) : (Int) -> Any {
    operator override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
