package org.syravex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Signs out on the IO dispatcher.
class SecuritySignOutWork(private val context: Context) {
    /**
     * withContext returns signOut's value and resumes on the caller's own dispatcher.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        Account.signOut(context)
    }
}
