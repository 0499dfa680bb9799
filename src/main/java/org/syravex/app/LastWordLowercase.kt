/*
 * Lowercases the part of the triple's first string after its last space, so "Dark Mode" gives
 * "mode" and "Auto" gives "auto".
 */
package org.syravex.app

internal object LastWordLowercase : (Triple<String, Boolean, String>) -> CharSequence {
    override fun invoke(condition: Triple<String, Boolean, String>): CharSequence {
        return condition.first.substringAfterLast(' ').lowercase()
    }
}
