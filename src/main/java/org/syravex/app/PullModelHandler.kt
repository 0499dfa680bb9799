/*
 * Decodes a pull stream one field at a time: the caller passes each field number with its value,
 * and nested sub-fields are read from the value's inner message and turned into a progress or
 * model-added callback.
 */
package org.syravex.app

// Field handler for the node's pull stream: field 1 reports progress
// (stage, done, total), field 2 names a model that was added.
internal class PullModelHandler(
    private val onProgress: (stage: String, done: Long, total: Long) -> Unit,
    private val onAdded: (name: String) -> Unit,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(f: Int, v: ProtoReader.Value) {
        when (f) {
            1 -> {
                var stage = ""
                var done = 0L
                var total = 0L
                // Missing sub-fields keep their defaults, so an entry holding only field 3 reports
                // an empty stage, zero done and its total.
                v.inner?.forEach { k, p ->
                    when (k) {
                        1 -> stage = p.string
                        2 -> done = p.number
                        3 -> total = p.number
                    }
                }
                onProgress(stage, done, total)
            }
            2 -> v.inner?.forEach { k, p -> if (k == 1) onAdded(p.string) }
        }
    }
}
