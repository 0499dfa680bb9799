/*
 * Gives a name's first character uppercased; an empty name gives empty text.
 */
package org.syravex.app

internal object InitialFormatter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence {
        return name.take(1).uppercase()
    }
}
