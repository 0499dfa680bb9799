/*
 * Wraps listCatalog as a function object taking no arguments and returning the catalog Result.
 */
package org.syravex.app

internal object CatalogLoader : () -> Result<List<CatalogModel>> {
    override fun invoke(): Result<List<CatalogModel>> {
        return listCatalog()
    }
}
