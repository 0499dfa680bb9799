/*
 * Records a pull's stage and its done and total counts into holders. A repeated field overwrites
 * the earlier value, so the latest progress wins.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class PullProgressFieldHandler(
    private val stage: Ref.ObjectRef<String>,
    private val done: Ref.LongRef,
    private val total: Ref.LongRef,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> stage.element = x.string
            2 -> done.element = x.number
            3 -> total.element = x.number
        }
    }
}
