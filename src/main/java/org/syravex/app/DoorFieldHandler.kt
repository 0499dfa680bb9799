/*
 * Reads a door's name, and its key from a nested id message at field 1, into caller-owned holders.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class DoorFieldHandler(
    private val name: Ref.ObjectRef<String>,
    private val key: Ref.ObjectRef<String>,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(f: Int, v: ProtoReader.Value) {
        when (f) {
            1 -> v.inner?.forEach(DoorIdFieldHandler(key))
            2 -> name.element = v.string
        }
    }
}
