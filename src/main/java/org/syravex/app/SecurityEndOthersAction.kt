package org.syravex.app

import android.content.Context

// Signs every device out except the one asking.
class SecurityEndOthersAction(private val context: Context) : () -> Result<*> {
    /**
     * Same call as SecuritySignOutAction, but with null where that one passes a session id.
     */
    override fun invoke() = Account.endSessions(context, null)
}
