/*
 * Singleton () -> Unit whose invoke has an empty body.
 */
package org.syravex.app

private object ShellNoopA : () -> Unit {
    override fun invoke() {}
}
