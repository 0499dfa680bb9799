/*
 * Click handler that passes the member of its TokenAsk to onPerson.
 */
package org.syravex.app

internal class AdminOverviewPersonClick(
    private val onPerson: (String) -> Unit,
    private val r: TokenAsk,
) : () -> Unit {
    override fun invoke() {
        onPerson(r.member)
    }
}
