/*
 * Collects per-node index ranges into the shared layers map and reads the model name from nested
 * field 2.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeLayerReader(
    private val layers: MutableMap<String, IntRange>,
    private val model: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        if (k == 2) x.inner?.forEach(HomeModelReader(model))
        if (k == 4) {
            // Each field 4 gets fresh boxes, so one span's values never carry into the next. An
            // empty node marks a span that has no id.
            val node = Ref.ObjectRef<String>().apply { element = "" }
            val begin = Ref.LongRef()
            val end = Ref.LongRef()
            x.inner?.forEach(HomeLayerSpanReader(begin, end, node))
            // A span without a node id is dropped. Begin 3 and end 7 give 3 until 7, which covers
            // 3 to 6, and a later span for the same node replaces the earlier one.
            if (node.element.isNotEmpty()) layers[node.element] = begin.element.toInt() until end.element.toInt()
        }
    }
}
