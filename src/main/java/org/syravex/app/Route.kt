/*
 * Holds the nine screen route strings as compile-time constants; the value of ORG_JOIN is "join",
 * not its own name.
 */
package org.syravex.app

/**
 * The names of the app's screens.
 */
internal object Route {
        const val WELCOME = "welcome"
        const val SCAN = "scan"
        const val LANGUAGE = "language"
        const val BRAIN = "brain"
        const val ALLOW = "allow"
        const val MAIN = "main"
        const val NAME = "name"
        const val JOINED = "joined"
        const val ORG_JOIN = "join"
    }
