/*
 * Defines a criterion that can be negated and evaluated against criteria input and context into a
 * map of named results.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaInput

internal interface Criterion {
    fun negate(): Criterion
    fun evaluate(input: CriteriaInput, context: CriteriaContext): Map<String, Any?>
    fun evaluateWithDefaults(input: CriteriaInput, context: CriteriaContext): Map<String, Any?> {
        return this.evaluate(input, context)
    }
}
