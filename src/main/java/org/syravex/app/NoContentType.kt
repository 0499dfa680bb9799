/*
 * A content-type function that ignores its item and always returns null.
 */
package org.syravex.app

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
