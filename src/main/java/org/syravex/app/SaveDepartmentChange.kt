/*
 * Builds the save request: it resends the person's role, group and reserve unchanged, with the
 * department trimmed.
 */
package org.syravex.app

import androidx.compose.runtime.MutableState

class SaveDepartmentChange(private val key: String, private val person: Person, private val department: MutableState<String>) : () -> Asked {
    override fun invoke(): Asked {
        return setPerson(key, person.role, department.value.trim(), person.group, person.reserve)
    }
}
