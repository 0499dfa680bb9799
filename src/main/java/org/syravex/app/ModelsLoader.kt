package org.syravex.app

import kotlin.Result

/**
 * Exposes listModels as a no-argument function, returning its Result unchanged.
 */
internal object ModelsLoader : () -> Result<List<StoredModel>> {
    override fun invoke(): Result<List<StoredModel>> {
        return listModels()
    }
}
