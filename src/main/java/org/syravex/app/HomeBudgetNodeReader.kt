package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeBudgetNodeReader(private val node: Ref.ObjectRef<String>) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(
        i: Int,
        id: ProtoReader.Value
    ) {
        // Field 1 sets node; other field numbers leave it untouched.
        if (i == 1) node.element = id.hex
    }
}
