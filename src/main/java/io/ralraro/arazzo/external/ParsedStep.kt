/*
 * Pairs a workflow step id with its specification type string.
 */
package io.ralraro.arazzo.external

data class ParsedStep(
    val stepId: String,
    val specificationType: String
)
