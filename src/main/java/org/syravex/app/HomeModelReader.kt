/*
 * Takes field 1's string as the model name. An empty string leaves the earlier value in place.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeModelReader(private val model: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(i: Int, m: ProtoReader.Value) {
        if (i == 1 && m.string.isNotEmpty()) model.element = m.string
    }
}
