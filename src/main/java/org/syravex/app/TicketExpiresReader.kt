/*
 * Keeps only field 5's number in expires and ignores every other field number.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

internal class TicketExpiresReader(private val expires: Ref.LongRef) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        if (k == 5) expires.element = x.number
    }
}
