/*
 * Reads a model's name, byte size and completion flag into holders. Any nonzero field 5 marks the
 * model complete, and fields 2 and 4 are ignored.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class ModelFieldHandler(
    private val name: Ref.ObjectRef<String>,
    private val bytes: Ref.LongRef,
    private val complete: Ref.BooleanRef,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> name.element = x.string
            3 -> bytes.element = x.number
            5 -> complete.element = x.number != 0L
        }
    }
}
