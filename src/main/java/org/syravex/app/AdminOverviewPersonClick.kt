/*
 * Click handler that passes the member of its TokenAsk to onPerson.
 */
package org.syravex.app

internal class AdminOverviewPersonClick(
    private val onPerson: (String) -> Unit,
    private val request: TokenAsk,
) : () -> Unit {
    override fun invoke() {
        onPerson(request.member)
    }
}
