/*
 * Wraps listModels as a function object taking no arguments and returning the stored-model Result.
 */
package org.syravex.app

internal object ModelsLoader : () -> Result<List<StoredModel>> {
    override fun invoke(): Result<List<StoredModel>> {
        return listModels()
    }
}
