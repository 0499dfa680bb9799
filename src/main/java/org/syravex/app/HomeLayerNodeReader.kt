/*
 * Copies the hex form of field 1 into the shared node box and ignores every other field number.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeLayerNodeReader(private val node: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(
        j: Int,
        id: ProtoReader.Value
    ) {
        if (j == 1) node.element = id.hex
    }
}
