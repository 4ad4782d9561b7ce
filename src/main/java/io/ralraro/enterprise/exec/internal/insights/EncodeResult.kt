/*
 * Outcome of encoding: the produced bytes, or a serialization failure.
 */
package io.ralraro.enterprise.exec.internal.insights

sealed interface EncodeResult {
    data class Encoded(val bytes: ByteArray) : EncodeResult

    data object SerializationFailure : EncodeResult
}
