/*
 * Singleton () -> Unit whose invoke has an empty body.
 */
package org.syravex.app

private object ShellNoopB : () -> Unit {
    override fun invoke() {}
}
