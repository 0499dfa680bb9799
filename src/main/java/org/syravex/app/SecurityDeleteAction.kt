package org.syravex.app

import android.content.Context

// Asks for the account and its data to be deleted.
class SecurityDeleteAction(private val context: Context) : () -> Result<*> {
    /**
     * askPrivacy takes the request kind as a string; "delete" picks this one.
     */
    override fun invoke() = Account.askPrivacy(context, "delete")
}
