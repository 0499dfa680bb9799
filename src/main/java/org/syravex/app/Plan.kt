/*
 * Pairs a model name and layer count with parts keyed by string.
 */
package org.syravex.app

data class Plan(val model: String, val layers: Int, val parts: Map<String, Part>)
