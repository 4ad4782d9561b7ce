/*
 * Serializes insights report submissions to JSON in two passes so that the byte array can be sized
 * exactly. measureSize runs the mapper into a stream that only counts bytes and aborts as soon as
 * a limit would be passed. serialize then writes into a buffer of that measured size, so callers
 * must pass it the Measured size from measureSize on the same payload. Failures come back as
 * result values rather than exceptions, except in deserialize, which lets mapper errors propagate.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.reporter.parsing.jacksonJsonMapper
import java.io.IOException
import java.io.OutputStream

class PayloadCodec(
    private val mapper: ObjectMapper = jacksonJsonMapper()
) {
    fun measureSize(payload: InsightsReportSubmission, limit: Long): MeasureResult {
        val counted = try {
            countBytes(payload, limit)
        } catch (exception: Exception) {
            // The mapper may wrap the limit exception, so the whole cause chain is searched; any
            // other error counts as a serialization failure.
            return if (exception.isSizeExceeded()) MeasureResult.CapacityExceeded else MeasureResult.SerializationFailure
        }
        // A ByteArray cannot hold more than Int.MAX_VALUE bytes, so a larger count is treated as
        // over capacity.
        if (counted > Int.MAX_VALUE.toLong()) return MeasureResult.CapacityExceeded
        return MeasureResult.Measured(counted.toInt())
    }

    fun serialize(payload: InsightsReportSubmission, size: Int): EncodeResult {
        val bytes = ByteArray(size)
        val stream = BoundedByteStream(bytes)
        return try {
            mapper.writeValue(stream, payload)
            // If the second pass writes fewer bytes than measured, the buffer would end in
            // unwritten zero bytes, so it is rejected; writing more throws inside
            // BoundedByteStream.
            if (stream.writtenCount != bytes.size) {
                EncodeResult.SerializationFailure
            } else {
                EncodeResult.Encoded(bytes)
            }
        } catch (_: Exception) {
            EncodeResult.SerializationFailure
        }
    }

    fun deserialize(bytes: ByteArray): InsightsReportSubmission {
        return mapper.readValue(bytes, InsightsReportSubmission::class.java)
    }

    private fun countBytes(payload: InsightsReportSubmission, limit: Long): Long {
        val stream = SizeCountingStream(limit)
        mapper.writeValue(stream, payload)
        return stream.count
    }

    private fun Throwable.isSizeExceeded(): Boolean {
        return generateSequence<Throwable>(this) { it.cause }.any { it is SizeExceededException }
    }

    private class SizeCountingStream(private val limit: Long) : OutputStream() {
        var count: Long = 0
            private set

        override fun write(value: Int) = accountBytes(count = 1)

        override fun write(bytes: ByteArray, offset: Int, length: Int) = accountBytes(length)

        private fun accountBytes(count: Int) {
            // Comparing against the remaining room instead of adding avoids Long overflow; with
            // limit 10 and count 8, a 3-byte write throws while a 2-byte write reaches exactly 10.
            if (count > limit - this.count) throw SizeExceededException()

            this.count += count.toLong()
        }
    }

    private class BoundedByteStream(private val buffer: ByteArray) : OutputStream() {
        private var position: Int = 0
        val writtenCount: Int
            get() = position

        override fun write(value: Int) {
            if (position == buffer.size) throw IOException("Serialized payload exceeded its measured size.")

            buffer[position] = value.toByte()
            position += 1
        }

        override fun write(source: ByteArray, offset: Int, length: Int) {
            // The check uses the remaining room rather than position plus length, so the sum
            // cannot overflow Int.
            if (length > buffer.size - position) throw IOException("Serialized payload exceeded its measured size.")

            source.copyInto(buffer, destinationOffset = position, startIndex = offset, endIndex = offset + length)
            position += length
        }
    }

    private class SizeExceededException : IOException()
}
