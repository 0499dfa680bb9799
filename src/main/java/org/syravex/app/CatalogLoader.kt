package org.syravex.app

import kotlin.Result

/**
 * Exposes listCatalog as a no-argument function, returning its Result unchanged.
 */
internal object CatalogLoader : () -> Result<List<CatalogModel>> {
    override fun invoke(): Result<List<CatalogModel>> {
        return listCatalog()
    }
}
