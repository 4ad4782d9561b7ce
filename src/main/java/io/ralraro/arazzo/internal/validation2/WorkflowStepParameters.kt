/*
 * The inputs a workflow step hands to the workflow it calls: each parameter by name, with the
 * runtime expressions in its value resolved through the given lookup.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.value.Value

internal fun WorkflowStep.resolveParameters(lookup: (String) -> Value): Map<String, Value> =
    parameters.associate { parameter -> parameter.name to ExpressionEvaluator().evaluate(parameter.value.toValue(), lookup) }
