/*
 * Builds a protobuf message field by field. Each call appends a tag and its value to one byte
 * buffer and returns the writer for chaining. toByteArray copies out what has been written so far.
 */
package org.syravex.app

import java.io.ByteArrayOutputStream

/** Writes a protobuf message. */
class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun string(field: Int, value: String): ProtoWriter {
        // Empty strings and zero numbers are left out, as proto3 does for default values, but
        // message() writes its field even when the array is empty.
        if (value.isNotEmpty()) { val b = value.toByteArray(); tag(field, 2); varint(b.size.toLong()); out.write(b) }
        return this
    }

    fun uint(field: Int, value: Long): ProtoWriter {
        if (value != 0L) { tag(field, 0); varint(value) }
        return this
    }

    fun uint(field: Int, value: Int): ProtoWriter = uint(field, value.toLong())

    fun message(field: Int, value: ByteArray): ProtoWriter {
        tag(field, 2); varint(value.size.toLong()); out.write(value)
        return this
    }

    private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())

    private fun varint(value: Long) {
        var v = value
        // For example, 300 is written as 0xAC (its low seven bits 0x2C with the continuation bit
        // set), then 0x02.
        while (v >= 0x80) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
