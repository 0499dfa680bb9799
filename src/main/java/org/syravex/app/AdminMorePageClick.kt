/*
 * Click handler that forwards its fixed page name to onPage.
 */
package org.syravex.app

internal class AdminMorePageClick(
    private val onPage: (String) -> Unit,
    private val page: String,
) : () -> Unit {
    override fun invoke() {
        onPage(page)
    }
}
