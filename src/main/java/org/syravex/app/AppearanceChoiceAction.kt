/*
 * A no-argument callback that passes its stored context and value to Theme.choose.
 */
package org.syravex.app

import android.content.Context

internal class AppearanceChoiceAction(
    private val context: Context,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        Theme.choose(context, value)
    }
}
