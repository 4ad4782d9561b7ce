/*
 * The checks an API step's response side shares, whatever its protocol: its criteria and its action
 * criteria are asked of the response (or message) envelope pattern, and every value they pin must
 * fit the pattern at its path; its outputs must lead somewhere in the envelope, and prepare binds
 * each output's pattern under steps.<stepId>.outputs.<name>; a goto or retry action names a step
 * of the workflow.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.request.PatternRequest
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.util.validateEach
import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.stripDollarPrefix
import io.ralraro.arazzo.internal.workflow.toCompositeCriteria
import io.ralraro.arazzo.internal.workflow.toExpressionMap
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.toFailure

internal class ResponseEnvelopeChecks(
    private val step: Step2,
    private val workflow: Workflow?,
    private val config: CriteriaContext,
    private val source: String,
    private val envelope: () -> Pair<Pattern, Resolver>,
) {
    fun successCriteria(context: EvaluationContext): Result =
        runCatching { criteria(step.successCriteria, context) }.getOrElse { it.toFailure() }.breadCrumb("SUCCESS-CRITERIA")

    fun actions(actions: List<Action>, crumb: String, context: EvaluationContext): Result =
        Result.fromResults(actions.validateEach({ action, result -> result.breadCrumb("$crumb.${action.name}") }) { action ->
            Result.fromResults(listOf(target(action), criteria(action.criteria, context)))
        })

    fun outputs(): Result = Result.fromResults(step.outputs.toExpressionMap().entries.validateEach({ entry, result -> result.breadCrumb(entry.key).breadCrumb("OUTPUTS") }) { (_, expression) ->
        val (pattern, resolver) = envelope()
        runCatching { matcher.resolvePattern(pattern, resolver, expression.strip()); Result.Success() as Result }.getOrElse {
            Result.Failure("Could not resolve output expression ${expression.expression} against the $source: ${it.message}")
        }
    })

    // An output that does not resolve (outputs reports it, and the operation check a missing envelope) is bound as any
    // value, so the steps after it are checked against the outputs that do.
    fun prepare(context: EvaluationContext): EvaluationContext {
        val envelope = runCatching { envelope() }.getOrNull()
        return step.outputs.toExpressionMap().entries.fold(context) { acc, (name, expression) ->
            val pattern = envelope?.let { (pattern, resolver) -> runCatching { matcher.resolvePattern(pattern, resolver, expression.strip()) }.getOrNull() }
            acc.withPattern("steps.${step.stepId}.outputs.$name", pattern ?: AnyValuePattern)
        }
    }

    private fun criteria(criteria: List<SuccessCriterion>, context: EvaluationContext): Result {
        if (criteria.isEmpty()) return Result.Success()
        val (pattern, resolver) = envelope()
        val contextWithResponse = context.merge(EvaluationContext(resolver, pattern))
        val pinned = criteria.toCompositeCriteria().evaluate(PatternRequest(pattern, resolver), config)
        return Results(pinned.map { (key, value) -> contextWithResponse.checkValue(key.stripDollarPrefix(), value) }).toResultIfAnyWithCauses()
    }

    // A goto or retry names one target, and a step it names is a step of this workflow.
    private fun target(action: Action): Result {
        if (action.type == ActionType.END) return Result.Success()
        val stepId = action.stepId
        return when {
            stepId != null && action.workflowId != null -> Result.Failure("Action '${action.name}' names both stepId '$stepId' and workflowId '${action.workflowId}'; give one")
            action.type == ActionType.GOTO && stepId == null && action.workflowId == null -> Result.Failure("Goto action '${action.name}' names neither a stepId nor a workflowId")
            stepId != null && workflow != null && workflow.steps.none { it.stepId == stepId } ->
                Result.Failure("Step '$stepId' named by action '${action.name}' not found in workflow '${workflow.workflowId}'. Available steps: ${workflow.steps.joinToString(", ") { it.stepId }}")
            else -> Result.Success()
        }
    }

    private companion object {
        val matcher = HeaderMatcher()
    }
}
