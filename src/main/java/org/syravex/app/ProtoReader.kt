package org.syravex.app

/** Reads a protobuf message without knowing its schema in advance: fields come back
 *  paired with their number, and a nested message is a reader in turn, so each caller
 *  asks for the fields it knows and skips the rest. */
class ProtoReader(private val bytes: ByteArray, private var at: Int = 0, private val end: Int = bytes.size) {
    class Value(val number: Long, val inner: ProtoReader?) {
        val string: String get() = inner?.bytes()?.let { String(it, Charsets.UTF_8) } ?: ""
        val hex: String get() = inner?.bytes()?.joinToString("") { "%02x".format(it) } ?: ""
        /**
         * Reinterprets the low 32 bits as float bits, so it only means something for wire type 5.
         */
        val float: Float get() = Float.fromBits(number.toInt())
    }

    fun forEach(field: (Int, Value) -> Unit) {
        while (at < end) {
            // A varint or 32-bit value cut short at the message's end stops reading too.
            val key = varint() ?: return
            val value = when ((key and 7L).toInt()) {
                0 -> Value(varint() ?: return, null)
                5 -> if (end - at < 4) return else Value(fixed32(), null)
                // A 64-bit fixed field is skipped and comes back as number 0.
                1 -> { at += 8; Value(0, null) }
                2 -> {
                    val size = varint() ?: return
                    // A declared length beyond this message's end stops reading rather than
                    // overrunning into the parent.
                    if (size < 0 || size > (end - at).toLong()) return // Length runs past the message: stop reading.
                    val len = size.toInt()
                    Value(0, ProtoReader(bytes, at, at + len)).also { at += len }
                }
                else -> return // Unsupported wire type: stop reading.
            }
            // The field number is the key shifted right by three. For example, key 0x12 gives
            // field 2 with wire type 2.
            field((key ushr 3).toInt(), value)
        }
    }

    private fun varint(): Long? {
        var v = 0L; var shift = 0
        while (at < end) { val c = bytes[at++].toInt(); v = v or ((c and 0x7f).toLong() shl shift); if (c and 0x80 == 0) return v; shift += 7 }
        return null
    }

    private fun fixed32(): Long { var v = 0L; for (i in 0..3) v = v or ((bytes[at + i].toLong() and 0xff) shl (i * 8)); at += 4; return v }

    fun bytes(): ByteArray = bytes.copyOfRange(at, end)
}
