/*
 * Accepts only JSON path criteria; any other criteria type fails the require check with
 * IllegalArgumentException.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.SuccessCriterion

internal class JsonPathCriterionFactory: CriterionFactory {
    override fun create(criteria: SuccessCriterion): Criterion {
        require(criteria.type == CriteriaType.JSON_PATH) { "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}" }
        TODO("Not yet implemented")
    }
}
