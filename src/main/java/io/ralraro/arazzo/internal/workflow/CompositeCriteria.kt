/*
 * A step's success criteria as one criterion that holds when all of them hold.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.CriterionFactory
import io.ralraro.arazzo.internal.criteria.evaluation.CompositeResult

internal fun List<SuccessCriterion>.toCompositeCriteria(): Criterion =
    CompositeResult(map { CriterionFactory.create(it) }, CompositeResult.CombineMode.AND)
