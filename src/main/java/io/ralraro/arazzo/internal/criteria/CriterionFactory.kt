/*
 * Builds a Criterion from a SuccessCriterion; the companion picks the factory for the criterion's
 * type and delegates to it.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.SuccessCriterion

internal interface CriterionFactory {
    fun create(criteria: SuccessCriterion): Criterion

    companion object {
        fun create(criteria: SuccessCriterion): Criterion {
            // This `when` has no else branch, so adding a CriteriaType breaks compilation until a
            // factory is mapped.
            return when (criteria.type) {
                CriteriaType.SIMPLE -> SimpleCriterionFactory()
                CriteriaType.JSON_PATH -> JsonPathCriterionFactory()
                CriteriaType.REGEX -> RegexCriterionFactory()
                CriteriaType.XPATH -> XPathCriterionFactory()
            }.create(criteria)
        }
    }
}
