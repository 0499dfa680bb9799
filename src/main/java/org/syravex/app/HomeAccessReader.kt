/*
 * Fills six caller-owned boxes from one access record, and the caller reads them after forEach
 * ends. Field 1 is a nested message whose own field 1 becomes node, fields 2, 3 and 6 are strings,
 * and fields 4 and 5 are numbers.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeAccessReader(
    private val role: Ref.ObjectRef<String>,
    private val department: Ref.ObjectRef<String>,
    private val left: Ref.LongRef,
    private val machine: Ref.BooleanRef,
    private val group: Ref.ObjectRef<String>,
    private val node: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1 -> x.inner?.forEach(HomeAccessNodeReader(node))
            2 -> role.element = x.string
            3 -> department.element = x.string
            // Any nonzero number, such as 2, counts as true. Unlisted field numbers leave every
            // box as it was.
            4 -> machine.element = x.number != 0L
            5 -> left.element = x.number
            6 -> group.element = x.string
        }
    }
}
