/*
 * Writes field 1 of a door id message into the key holder as hex and skips other fields.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class DoorIdFieldHandler(
    private val key: Ref.ObjectRef<String>,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, id: ProtoReader.Value) {
        when (k) {
            1 -> key.element = id.hex
        }
    }
}
