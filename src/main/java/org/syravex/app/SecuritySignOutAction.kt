/*
 * Ends the chosen session by passing its id to Account.endSessions.
 */
package org.syravex.app

import android.content.Context

// Signs one session out.
class SecuritySignOutAction(
    private val context: Context,
    private val session: Account.Session,
) : () -> Result<*> {
    /**
     * The others-action passes null here instead of an id.
     */
    override fun invoke() = Account.endSessions(context, session.id)
}
