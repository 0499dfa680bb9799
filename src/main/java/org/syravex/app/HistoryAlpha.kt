/*
 * Supplies a fixed alpha of 0.4 as a float.
 */
package org.syravex.app

internal fun HistoryAlpha(): Float {
    return 0.4f
}
