/*
 * Reads one span. Nested field 1 gives the node id, fields 2 and 3 give its bounds, and other
 * numbers return without writing anything.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeLayerSpanReader(
    private val begin: Ref.LongRef,
    private val end: Ref.LongRef,
    private val node: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(i: Int, m: ProtoReader.Value) {
        when (i) {
            1 ->m.inner?.forEach(HomeLayerNodeReader(node))
            2 -> begin.element = m.number
            3 -> end.element = m.number
            else -> return
        }
    }
}
