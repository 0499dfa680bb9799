/*
 * Holds a begin and end pair plus head and replica flags.
 */
package org.syravex.app

data class Part(val begin: Int, val end: Int, val head: Boolean, val replica: Boolean)
