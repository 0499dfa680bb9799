package org.syravex.app

/**
 * A zero balance is not unlimited; only values below zero are.
 */
data class Person(val role: String, val department: String, val group: String, val tokensLeft: Long, val reserve: Boolean = false) {
    /** A negative token balance means unlimited. */
    val unlimited: Boolean get() = tokensLeft < 0
}
