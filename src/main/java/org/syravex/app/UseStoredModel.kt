/*
 * Runs the model by name on the IO dispatcher, hands runModel's result to error, then calls
 * starting with null; if runModel throws, neither callback runs.
 */
package org.syravex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun useStoredModel(model: StoredModel, error: (String?) -> Unit, starting: (String?) -> Unit) {
    error(withContext(Dispatchers.IO) { runModel(model.name) })
    starting(null)
}
