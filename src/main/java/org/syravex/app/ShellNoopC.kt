/*
 * Singleton () -> Unit whose invoke has an empty body.
 */
package org.syravex.app

private object ShellNoopC : () -> Unit {
    override fun invoke() {}
}
