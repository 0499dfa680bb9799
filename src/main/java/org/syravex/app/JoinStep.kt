package org.syravex.app

/** Steps of joinCluster: signs to compare, the home joined, or why it failed. */
sealed interface JoinStep {
    data class Symbols(val signs: List<Pair<String, String>>) : JoinStep
    data class Joined(val name: String) : JoinStep
    data class Failed(val message: String) : JoinStep
}
