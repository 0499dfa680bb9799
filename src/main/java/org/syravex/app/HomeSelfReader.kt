/*
 * Stores the hex of field 1 in self and ignores all other field numbers.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeSelfReader(private val self: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(
        k: Int,
        id: ProtoReader.Value
    ) {
        if (k == 1) self.element = id.hex
    }
}
