/*
 * Reads counters into caller-owned boxes and passes nested field 1 to HomeCountNodeReader to get
 * the node id.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeCountReader(
    private val checked: Ref.LongRef,
    private val alone: Ref.LongRef,
    private val requests: Ref.LongRef,
    private val node: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> x.inner?.forEach(HomeCountNodeReader(node))
            2 -> checked.element = x.number
            3 -> alone.element = x.number
            // Field 4 has no branch, so it is skipped like any other unlisted number.
            5 -> requests.element = x.number
        }
    }
}
