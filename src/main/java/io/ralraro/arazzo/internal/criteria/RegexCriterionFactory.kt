/*
 * Builds a regex criterion: the criterion's context names the value to test, and its expression is
 * the pattern, joined into one ValueCriterion using StringOperator.REGEX.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.criteria.evaluation.StringOperator
import io.ralraro.arazzo.internal.criteria.evaluation.ValueCriterion
import io.ralraro.arazzo.internal.criterion.parser.ExpressionParser
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.SuccessCriterion

internal class RegexCriterionFactory : CriterionFactory {
    override fun create(criteria: SuccessCriterion): Criterion {
        require(criteria.type == CriteriaType.REGEX) { "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}" }
        val expression = criteria.expression
        // Without a context there is no subject to match, so a null context fails with
        // IllegalArgumentException.
        val context = requireNotNull(criteria.context) { "Context cannot be empty for Regex criteria" }
        // The context goes through ExpressionParser.escape before it becomes the subject path.
        return ValueCriterion(ExpressionParser.escape(context), StringOperator.REGEX, expression)
    }
}
