/*
 * Pairs an expected index with an actual array item and their PartialMatch.
 */
package io.ralraro.enterprise.internal.array

internal data class ArrayOperandCandidate(
    val expectedIndex: Int,
    val actualItem: ArrayItem,
    val result: PartialMatch,
)
