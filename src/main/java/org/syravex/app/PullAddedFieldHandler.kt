/*
 * Calls onAdded with the string of field 1, once for each occurrence.
 */
package org.syravex.app

internal class PullAddedFieldHandler(
    private val onAdded: (String) -> Unit,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(k: Int, x: ProtoReader.Value) {
        when (k) { 1 -> onAdded(x.string) }
    }
}
