/*
 * Reads resource figures into caller boxes. Nested field 1 gives the node, field 3 is read as a
 * float, and fields 5, 10 and 14 are numbers.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeResourceReader(
    private val cpu: Ref.FloatRef,
    private val offered: Ref.LongRef,
    private val today: Ref.LongRef,
    private val layers: Ref.LongRef,
    private val node: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            // Fields that are not listed, such as 2, fall through and change nothing.
            1  -> x.inner?.forEach(HomeResourceNodeReader(node))
            3  -> cpu.element = x.float
            5  -> offered.element = x.number
            10 -> today.element = x.number
            14 -> layers.element = x.number
        }
    }
}
