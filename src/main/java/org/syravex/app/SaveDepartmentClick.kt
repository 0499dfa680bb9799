/*
 * Starts a department save on click: runPersonSheet marks busy and clears the last message, then
 * runs the change on the IO dispatcher.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Save the department. */
class SaveDepartmentClick(private val key: String, private val person: Person, private val department: MutableState<String>, private val context: Context, private val busy: MutableState<Boolean>, private val said: MutableState<Pair<Boolean, String>?>, private val scope: CoroutineScope) : () -> Unit {
    /**
     * A fresh SaveDepartmentChange reads the department state only when it runs.
     */
    override fun invoke() {
        runPersonSheet(context, busy, said, scope, SaveDepartmentChange(key, person, department))
    }
}
