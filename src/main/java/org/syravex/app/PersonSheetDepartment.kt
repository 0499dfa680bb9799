/*
 * Draws the department section of a person sheet: a label, a text field bound to the shared
 * department state, and a save button.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PersonSheetDepartment(
    private val department: MutableState<String>,
    private val key: String,
    private val person: Person,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<Pair<Boolean, String>?>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(head: ColumnScope) {
        Eyebrow("Department", size = 10f)
        // Edits pass through DepartmentChangeHandler, so the stored department never exceeds 60
        // characters.
        Field(department.value, DepartmentChangeHandler(department), placeholder = "Legal, Accounting…")
        // The save reads the department state when it runs, so the latest typed text is sent.
        Outline("Save the department", SaveDepartmentClick(key, person, department, context, busy, said, scope))
    }
}
