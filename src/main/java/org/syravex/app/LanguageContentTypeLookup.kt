/*
 * Turns a per-language content-type function into a lookup by index; an index outside items
 * throws.
 */
package org.syravex.app

internal class LanguageContentTypeLookup(
    private val contentType: (Language) -> Any?,
    private val items: List<Language>,
) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
