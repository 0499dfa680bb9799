/*
 * Stores the hex of field 1 in key. HomeNodeReader applies it to the fields nested under its own
 * field 1.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeKeyReader(private val key: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(
        i: Int,
        id: ProtoReader.Value
    ) {
        if (i == 1) key.element = id.hex
    }
}
