/*
 * Copies one catalog entry's fields into caller-owned Ref holders and a quant list as the fields
 * are handed over one at a time. A repeated scalar field keeps its last value, and unmatched
 * numbers such as 2 are ignored.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class CatalogEntryFieldHandler(
    private val name: Ref.ObjectRef<String>,
    private val total: Ref.FloatRef,
    private val active: Ref.FloatRef,
    private val license: Ref.ObjectRef<String>,
    private val quants: MutableList<Quant>,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> name.element = x.string
            3 -> total.element = x.float
            4 -> active.element = x.float
            5 -> license.element = x.string
            6 -> {
                // Each field 6 gets fresh holders, so one quant's values never carry into the
                // next. A field 6 with no nested fields still adds Quant("", 1, 0).
                val quantName = Ref.ObjectRef<String>()
                quantName.element = ""
                // A quant is one part unless it says otherwise.
                val parts = Ref.IntRef()
                parts.element = 1
                val bytes = Ref.LongRef()
                x.inner?.forEach(CatalogQuantFieldHandler(quantName, parts, bytes))
                quants.add(Quant(quantName.element, parts.element, bytes.element))
            }
        }
    }
}
