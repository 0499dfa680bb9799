/*
 * Click handler that always asks onPage for the "me" page.
 */
package org.syravex.app

internal class AdminMoreMeClick(
    private val onPage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPage("me")
    }
}
