/*
 * Pairs a parsed value with the cursor just past its tokens.
 */
package io.ralraro.arazzo.internal.criterion.parser

data class Parsed<T>(val value: T, val next: CriterionExpressionTokenCursor)
