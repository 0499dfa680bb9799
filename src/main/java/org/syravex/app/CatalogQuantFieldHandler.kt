/*
 * Reads one quant's nested fields into the three holders that the entry handler created for that
 * quant.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class CatalogQuantFieldHandler(
    private val name: Ref.ObjectRef<String>,
    private val parts: Ref.IntRef,
    private val bytes: Ref.LongRef,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(f: Int, v: ProtoReader.Value) {
        when (f) {
            1 -> name.element = v.string
            // toInt keeps only the low 32 bits of the number.
            2 -> parts.element = v.number.toInt()
            3 -> bytes.element = v.number
        }
    }
}
