package org.syravex.app

// The Give screen's no-op callback.
object GiveScreenAction {
    /**
     * Calling GiveScreenAction() runs this empty body and has no effect.
     */
    operator fun invoke() {
    }
}
