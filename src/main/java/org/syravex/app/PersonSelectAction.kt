package org.syravex.app

// Hands the row's key to the person callback when the row is chosen.
internal class PersonSelectAction internal constructor(
    private val onPerson: (String) -> Unit,
    private val key: String
) : () -> Unit {
    /**
     * The key is fixed at construction, so each row reports its own key.
     */
    override fun invoke() {
        onPerson(key)
    }
}
