/*
 * Turns one workflow step into constrained mock patterns, based on what the context recorded for
 * that step or for its success and failure actions. evaluateOutcome first tries the step's own
 * recorded expectation, then its actions, then falls back to the plain success criteria. The
 * result says whether a failure is expected and which criterion applies. The resolveCondition
 * methods use that result to pick condition values. buildPattern uses the criterion to narrow a
 * pattern into a MockSource. StepFactory chooses the concrete execution for each step type and
 * holds matchers shared by every implementation.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.CriterionFactory
import io.ralraro.arazzo.internal.criteria.evaluation.CompositeResult
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.MatchMarker
import io.ralraro.arazzo.internal.criteria.evaluation.request.PatternRequest
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.parser.ExpressionParser
import io.ralraro.arazzo.internal.execution.ActionOutcome
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.matching.patterns.BodyMatcher
import io.ralraro.arazzo.internal.matching.patterns.DefaultOutputVisitor
import io.ralraro.arazzo.internal.matching.patterns.ExampleMatcher
import io.ralraro.arazzo.internal.matching.patterns.HeaderMatcher
import io.ralraro.arazzo.internal.matching.values.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.Condition2
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern

/**
 * Implementations provide execute; the default methods share the outcome and criteria logic, which
 * reads only step and the context passed in.
 */
internal sealed interface StepExecution<T : Step2> {
    val id: Workflow
    val step: T

    fun execute(
        context: ExtendedContext,
        batches: List<ExampleBatch<Step2>>
    ): WorkflowExamples

    fun <V> resolveConditionB(
        context: ExtendedContext,
        condition: Condition2.ConditionKindB<V>,
    ): Pair<V, Criterion?>? {
        return evaluateOutcome(context).let { (_, criterion) ->
            val value = condition.value
            Pair(value, criterion)
        }
    }

    fun <V> resolveConditionA(
        context: ExtendedContext,
        condition: Condition2.ConditionKindA<V>,
    ): Pair<List<V>, Criterion?>? {
        return evaluateOutcome(context).let { (matched, criterion) ->
            val value = if (matched) condition.values + condition.additionalValues else condition.values
            Pair(value, criterion)
        }
    }

    /**
     * Each parameter value is evaluated now and stored back as a literal, so later readers see the
     * resolved value; copy keeps the other fields.
     */
    fun resolveParameters(evaluator: ExpressionEvaluator): List<Parameter2> {
        return step.parameters.map { param ->
            val resolved = evaluator.resolve(param.value.toValue())
            param.copy(value = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(resolved)))
        }
    }

    fun buildPattern(
        pattern: Pattern,
        criterion: Criterion?,
        resolver: Resolver,
        context: CriteriaContext,
    ): MockSource {
        // A null criterion yields an empty map, so the fold changes nothing and the original
        // pattern is returned.
        val result = criterion?.evaluate(PatternRequest(pattern, resolver), context) ?: emptyMap()
        // Each entry maps an expression path to a constraint and narrows the pattern in turn. If a
        // matcher yields null, the remaining entries are skipped and the result becomes
        // NoBodyPattern.
        val finalPattern = result.entries.fold(pattern as Pattern?) { currentPattern, (expression, constraint) ->
            if (currentPattern == null) return@fold null
            when (constraint) {
                is MatchMarker -> if (constraint == MatchMarker.NOT_NULL) {
                    currentPattern
                } else {
                    StepFactory.bodyMatcher.withNull(
                        currentPattern,
                        expression,
                        resolver
                    )
                }

                else -> {
                    // A constraint that is not a marker is pinned as an exact value at its
                    // expression path.
                    val example = ExactValuePattern(ExpressionHelper.toValue(constraint))
                    StepFactory.exampleMatcher.withValue(currentPattern, expression, example, resolver)
                }
            }
        } ?: NoBodyPattern

        // The raw constraint map is kept next to the final pattern.
        return MockSource(finalPattern, result)
    }

    // Only criteria whose condition parses successfully take part; several are joined with AND.
    private fun combineCriteria(criteria: List<SuccessCriterion>, negate: Boolean = false): Criterion? {
        val all = criteria.mapNotNull {
            val expressionParser = ExpressionParser.parse(it.condition)
            if (expressionParser is CriterionResult.Success) CriterionFactory.create(it) else null
        }
        val result = when (all.size) {
            0 -> null
            1 -> all.first()
            else -> CompositeResult(all, CompositeResult.CombineMode.AND)
        }
        return if (negate) result?.negate() else result
    }

    /**
     * The step's success criteria, negated on failure, are ANDed with the action's own criteria.
     * The action's criteria are negated when the recorded expectation is FAIL.
     */
    private fun buildCriteria(success: Boolean, actionCriteria: List<SuccessCriterion>, outcome: ActionOutcome?): Criterion? {
        val base = when (success) {
            true -> combineCriteria(step.successCriteria)
            false -> combineCriteria(step.successCriteria, negate = !success)
        }
        val action = combineCriteria(actionCriteria, negate = outcome == ActionOutcome.FAIL)
        val all = listOfNotNull(base, action)
        return when (all.size) {
            0 -> null
            1 -> all.first()
            else -> CompositeResult(all, CompositeResult.CombineMode.AND)
        }
    }

    // The first component tells whether a failing outcome is expected for this step.
    private fun evaluateOutcome(
        context: ExtendedContext,
    ): Pair<Boolean, Criterion?> {
        // Order matters: a recorded step result wins over action results. With neither, success is
        // assumed.
        return evaluateCriteria(context)
            ?: evaluateActions(context)
            ?: Pair(false, combineCriteria(step.successCriteria))
    }

    private fun evaluateCriteria(
        context: ExtendedContext,
    ): Pair<Boolean, Criterion?>? {
        val result = context.findResult(step) ?: return null
        // SKIP is not final here; returning null lets the action lookup decide.
        if (result.expectation == ActionOutcome.SKIP) return null
        // A step with no parsable success criteria returns null here, so its actions decide the
        // outcome.
        val criterion = combineCriteria(step.successCriteria, result.expectation == ActionOutcome.FAIL) ?: return null
        return Pair(result.expectation == ActionOutcome.FAIL, criterion)
    }

    private fun evaluateActions(
        context: ExtendedContext,
    ): Pair<Boolean, Criterion?>? {
        // onSuccess actions are checked before onFailure ones, and the first action with a
        // non-SKIP result wins.
        return (step.onSuccess + step.onFailure).firstNotNullOfOrNull { action ->
            val expectedMatch = action is SuccessAction
            val result = context.findResult(step, action) ?: return@firstNotNullOfOrNull null
            if (result.expectation == ActionOutcome.SKIP) return@firstNotNullOfOrNull null
            val success = expectedMatch
            Pair(!success, buildCriteria(success, action.criteria, result.expectation))
        }
    }

    /**
     * The matchers are created once and shared by every step execution.
     */
    companion object StepFactory {
        private val exampleMatcher = ExampleMatcher()
        private val bodyMatcher = BodyMatcher()
        val headerMatcher = HeaderMatcher(DefaultOutputVisitor())
        val queryMatcher = ValueUpdater()

        fun create(
            step: Step2,
            id: Workflow,
            schemaLookup: CriteriaContext,
            invocations: Set<WorkflowInvocation>,
        ): StepExecution<*> {
            // There is no else branch, so every Step2 subtype must appear here for the when to
            // compile.
            return when (step) {
                is HttpStep -> HttpStepExecution(id, step, schemaLookup)
                is AsyncStep -> AsyncStepExecution(id, step, schemaLookup)
                is GrpcStep -> GrpcStepExecution(id, step, schemaLookup)
                is GraphQLStep -> GraphQLStepExecution(id, step, schemaLookup)
                is WorkflowStep -> MockStepRunner(id, step, invocations)
            }
        }
    }
}
