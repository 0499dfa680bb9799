package org.syravex.app

import kotlin.Result

/**
 * Exposes listCatalog as a no-argument function, returning its Result unchanged.
 */
internal object CatalogLoader : () -> Result<Any> {
    override fun invoke(): Result<Any> {
        return listCatalog()
    }
}
