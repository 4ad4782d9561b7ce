/*
 * Checks that a payload is at least five bytes long and starts with a zero magic byte, then
 * returns a copy of the bytes after the header.
 */
package io.ralraro.async.internal.wireformat

// Removes the 5-byte Confluent wire format header from a serialized payload.
object WireFormatStripper {
    const val MAGIC_BYTE = 0
    private const val HEADER_SIZE = 5

    fun stripHeader(bytes: ByteArray): ByteArray {
        if (bytes.size < HEADER_SIZE) {
            throw IllegalArgumentException("Missing Confluent wire format header from the byteArray.")
        }
        if (bytes[0].toInt() != MAGIC_BYTE) {
            throw IllegalArgumentException("Missing magic byte from the byteArray.")
        }
        // A payload of exactly five bytes gives an empty array.
        return bytes.copyOfRange(HEADER_SIZE, bytes.size)
    }
}
