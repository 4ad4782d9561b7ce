/*
 * Pairs an expected item's index with the slice indices it may take.
 */
package io.ralraro.enterprise.internal.array

private data class AssignmentRequirement(
    val expectedIndex: Int,
    val candidateSliceIndices: Set<Int>,
)
