/*
 * Holds, for each expected index in order, its assigned slice index.
 */
package io.ralraro.enterprise.internal.array

data class CompleteArrayMatch(
    val sliceIndicesByExpectedIndex: List<Int>,
)
