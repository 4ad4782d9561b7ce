/*
 * What a comparison asks of a generated value: Pin fixes the value at the subject path (a value
 * or a MatchMarker), Open leaves it free.
 */
package io.ralraro.arazzo.internal.criteria.evaluation

sealed class Evaluation {
    data class Pin(val value: Any?) : Evaluation()
    object Open : Evaluation()
}

/** Marks a path that must be null or must hold some value. */
enum class MatchMarker { NULL, NOT_NULL }
