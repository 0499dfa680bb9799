/*
 * Reads a node description into five caller boxes. Nested field 1 yields the key through
 * HomeKeyReader, and fields 5 and 6 are ignored.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class HomeNodeReader(
    private val name: Ref.ObjectRef<String>,
    private val platform: Ref.IntRef,
    private val os: Ref.ObjectRef<String>,
    private val memory: Ref.LongRef,
    private val key: Ref.ObjectRef<String>
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) {
            1  -> x.inner?.forEach(HomeKeyReader(key))
            2  -> name.element = x.string
            // Narrowed with toInt, which keeps only the low 32 bits of the number.
            3  -> platform.element = x.number.toInt()
            4  -> os.element = x.string
            7  -> memory.element = x.number
        }
    }
}
