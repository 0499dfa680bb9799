package org.syravex.app

internal object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item declares a content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
