package org.syravex.app

// Shortens a help line such as "It is on Wi-Fi" to its subject.
internal object ConditionSubject : (Triple<String, Boolean, String>) -> CharSequence {
    /**
     * "It stays on Wi-Fi" gives "Wi-Fi"; "It is charging" gives "charging".
     */
    override fun invoke(condition: Triple<String, Boolean, String>): CharSequence = condition.first.removePrefix("It is ").removePrefix("It stays ").let { w -> if (w == "on Wi-Fi") "Wi-Fi" else w }
}
