package org.syravex.app

/** Opens the tapped conversation by its id. */
private class OpenConversation(
    private val onOpen: (String) -> Unit,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() {
        // Only the id reaches the callback, never the conversation itself.
        onOpen(c.id)
    }
}
