/*
 * Three outcomes: Made, Refused with a reason string, or Waiting.
 */
package org.syravex.app

sealed interface Asked {
    data object Made : Asked
    data class Refused(val why: String) : Asked
    data object Waiting : Asked
}
