package org.syravex.app

import kotlin.jvm.internal.Ref

/**
 * Unpacks the known fields of an ask reply, by field number, onto the
 * slots they belong to. Other field numbers are skipped.
 */
internal class AskHomeFieldHandler(
    private val tokens: Ref.IntRef,
    private val ttft: Ref.FloatRef,
    private val tpot: Ref.FloatRef,
    private val paths: Ref.IntRef,
    private val agreed: Ref.IntRef,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(f: Int, v: ProtoReader.Value) {
        // Unlisted numbers, including 1, fall through untouched; a field seen twice overwrites its
        // slot, so the last value wins.
        when (f) {
            2 -> tokens.element = v.number.toInt()
            3 -> ttft.element = v.float
            4 -> tpot.element = v.float
            5 -> paths.element = v.number.toInt()
            6 -> agreed.element = v.number.toInt()
        }
    }
}
