/*
 * Copies the hex form of field 1 into the shared node box and ignores every other field number.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeAccessNodeReader(private val node: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(
        i: Int,
        id: ProtoReader.Value
    ) {
        if (i == 1) node.element = id.hex
    }
}
