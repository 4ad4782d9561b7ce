/*
 * Describes a comparison operator over T: its symbol, inverse, predicate, normalization and
 * conversion to an Evaluation.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.criteria.evaluation.Evaluation

internal interface ComparisonOperator<T> {
    val symbol: String
    fun inverse(): ComparisonOperator<T>
    fun identity(value: T): T = value
    fun predicate(value: T): ((Any?) -> Boolean)
    fun normalize(value: T): T
    fun toExpression(value: T): Evaluation
}
