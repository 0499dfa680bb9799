/*
 * Copies the hex form of field 1 into the shared node box and ignores every other field number.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeBudgetReader(
    private val tokens: Ref.LongRef,
    private val reason: Ref.ObjectRef<String>,
    private val at: Ref.LongRef,
    private val node: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> x.inner?.forEach(HomeBudgetNodeReader(node))
            2 -> tokens.element = x.number
            3 -> reason.element = x.string
            4 -> at.element = x.number
        }
    }
}
