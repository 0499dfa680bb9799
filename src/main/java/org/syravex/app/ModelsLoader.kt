package org.syravex.app

import kotlin.Result

/**
 * Exposes listModels as a no-argument function, returning its Result unchanged.
 */
internal object ModelsLoader : () -> Result<Any> {
    override fun invoke(): Result<Any> {
        return listModels()
    }
}
