/*
 * Outcome of measuring encoded size: a byte count, capacity exceeded, or serialization failure.
 */
package io.ralraro.enterprise.exec.internal.insights

sealed interface MeasureResult {
    data class Measured(val byteCount: Int) : MeasureResult

    data object CapacityExceeded : MeasureResult

    data object SerializationFailure : MeasureResult
}
