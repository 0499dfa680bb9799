/*
 * Keeps the department field's state, cutting any typed text beyond 60 characters.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

class DepartmentChangeHandler(private val department: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        department.value = text.take(60)
    }
}
