/*
 * Pairs a payload index with the partial match found for it.
 */
package io.ralraro.enterprise.internal.array

private data class CandidateResult(
    val payloadIndex: Int,
    val result: io.ralraro.enterprise.internal.array.PartialMatch,
)
