/*
 * Immutable value describing one member, with memory in bytes and online and self flags.
 */
package org.syravex.app

data class Member(
    val key: String,
    val name: String,
    val platform: String,
    val memoryBytes: Long,
    val online: Boolean,
    val self: Boolean,
)
