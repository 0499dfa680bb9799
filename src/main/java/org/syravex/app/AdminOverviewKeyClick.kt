/*
 * Click handler that passes its fixed key to onPerson when invoked.
 */
package org.syravex.app

internal class AdminOverviewKeyClick(
    private val onPerson: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onPerson(key)
    }
}
