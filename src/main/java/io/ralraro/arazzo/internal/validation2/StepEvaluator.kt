/*
 * Checks a GraphQL step of an Arazzo workflow against the response pattern of its operation
 * instead of a live response. The merged operation resolver and the JSON response pattern derived
 * from it are built lazily once and shared by every check. Success criteria and the criteria of
 * onSuccess and onFailure actions all go through evaluateCriteria, while outputs are resolved by a
 * header matcher. prepare binds each output pattern into the context under a steps path so that
 * later steps can refer to it.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.request.PatternRequest
import io.ralraro.arazzo.internal.util.validateEach
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.validation2.checks.CriteriaChecker
import io.ralraro.arazzo.internal.workflow.stripDollarPrefix
import io.ralraro.arazzo.internal.workflow.toExpressionMap
import io.ralraro.arazzo.internal.workflow.toCompositeCriteria
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation
import io.ralraro.arazzo.internal.workflow.graphqlResponsePattern
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.toFailure

/**
 * Every result is computed from step and config, and the lazily built resolver and pattern are
 * reused across calls.
 */
internal class StepEvaluator(
    private val step: GraphQLStep,
    private val config: CriteriaContext = CriteriaContext(),
) : StepExecutor {
    override val runtime: GraphQLStep get() = step

    override fun execute(context: EvaluationContext): Result = criteriaChecker.check(context)

    /**
     * Always succeeds without looking at the context.
     */
    override fun evaluate(context: EvaluationContext): Result = Result.Success()

    override fun verify(context: EvaluationContext): Result {
        val results =
            listOf(
                criteriaChecker.checkDefinition(),
                criteriaChecker.checkOperation(step.graphqlOperation, context),
            )
        // Both results are gathered before they are combined, so a definition failure does not
        // hide an operation failure.
        return Result.fromResults(results)
    }

    override fun assertCondition(context: EvaluationContext): Result {
        val crumb = "SUCCESS-CRITERIA"
        // Any exception thrown while evaluating becomes a failure result, and the SUCCESS-CRITERIA
        // crumb is added whether the criteria passed or failed.
        return runCatching { evaluateCriteria(step.successCriteria, context) }
            .getOrElse(Throwable::toFailure)
            .breadCrumb(crumb)
    }

    /**
     * Evaluates the criteria of every onSuccess action, tags each result ON-SUCCESS.<action name>
     * through the breadcrumb function, and combines them into one result.
     */
    override fun matchResponse(context: EvaluationContext): Result = Result.fromResults(
        step.onSuccess.validateEach(Companion::appendOnSuccessBreadcrumb) { action ->
            evaluateOnSuccessStep(context, action)
        }
    )

    /**
     * Works like the onSuccess pass, but over onFailure actions with an ON-FAILURE.<action name>
     * tag.
     */
    override fun resolveOutputs(context: EvaluationContext): Result = Result.fromResults(
        step.onFailure.validateEach(Companion::appendOnFailureBreadcrumb) { action ->
            evaluateOnFailureStep(context, action)
        }
    )

    /**
     * Checks that each output expression resolves against the response pattern, and each result
     * carries the output name as its breadcrumb.
     */
    override fun compareResult(context: EvaluationContext): Result = Result.fromResults(
        step.outputs.toExpressionMap().entries.validateEach(Companion::appendOutputBreadcrumb) { entry ->
            checkOutputExpression(entry)
        }
    )

    override fun prepare(context: EvaluationContext): EvaluationContext {
        // The context is rebuilt one output at a time, so later bindings stack on earlier ones.
        // The first output that fails to resolve aborts with an exception, and no partial context
        // is returned.
        var workingEvaluationContext = context
        step.outputs.toExpressionMap().forEach { (outputName, expression) ->
            try {
                val pattern = patternResolver.resolvePattern(outputPattern, dataResolver.resolver, expression.strip())
                // For step login and output token, the key is steps.login.outputs.token.
                workingEvaluationContext = workingEvaluationContext.withPattern("steps.${step.stepId}.outputs.$outputName", pattern)
            } catch (inputException: Throwable) {
                throw ContractException(
                    errorMessage = """
                    |Could not resolve output '$outputName' for step '${step.stepId}'.
                    |
                    |Expression: ${expression.expression}
                    |Source: GraphQL response
                    |
                    |Subsequent steps cannot use this output.
                    """.trimMargin(),
                    breadCrumb = "OUTPUTS.$outputName",
                    exceptionCause = inputException
                )
            }
        }
        return workingEvaluationContext
    }

    override fun toReturnValue(context: EvaluationContext): ReturnValue<StepPreparation> = super.toReturnValue(context)

    /**
     * Lazy so that step.apiData.resolveOperation runs once, on first use, and the checker and the
     * response pattern share the same resolver.
     */
    private val criteriaChecker: CriteriaChecker by lazy { CriteriaChecker(step, dataResolver) }
    private val dataResolver: ArazzoGraphQLOperation by lazy { step.apiData.resolveOperation(step) }
    private val outputPattern: JSONObjectPattern by lazy { graphqlResponsePattern(dataResolver) }

    private fun evaluateCriteria(
        criteria: List<SuccessCriterion>,
        context: EvaluationContext,
    ): Result {
        val criterionGroup = criteria.toCompositeCriteria()
        // Adds the resolver and the response pattern to the caller's context so that checkValue
        // can resolve values against them.
        val evaluationEvaluationContext = context.merge(
            EvaluationContext(
                dataResolver.resolver,
                outputPattern,
            )
        )
        // Each key and value pair produced by the criterion group has its key converted to a
        // context key and is then checked against the merged context.
        val results = criterionGroup.evaluate(PatternRequest(outputPattern, dataResolver.resolver), config)
            .map { (key, value) -> evaluationEvaluationContext.checkValue(key.stripDollarPrefix(), value) }
        return Results(results).toResultIfAnyWithCauses()
    }

    private companion object {
        /**
         * Shared by all instances and used both to bind outputs in prepare and to check them in
         * compareResult.
         */
        private val patternResolver = HeaderMatcher()

        private fun appendOnSuccessBreadcrumb(action: SuccessAction, result: Result): Result =
            result.breadCrumb("ON-SUCCESS.${action.name}")

        private fun appendOnFailureBreadcrumb(action: OnFailureAction, result: Result): Result =
            result.breadCrumb("ON-FAILURE.${action.name}")

        private fun appendOutputBreadcrumb(entry: Map.Entry<String, ArazzoExpression>, result: Result): Result =
            result.breadCrumb(entry.key)
    }

    private fun evaluateOnSuccessStep(context: EvaluationContext, action: SuccessAction): Result {
        return evaluateCriteria(action.criteria, context)
    }

    private fun evaluateOnFailureStep(context: EvaluationContext, action: OnFailureAction): Result {
        return evaluateCriteria(action.criteria, context)
    }

    private fun checkOutputExpression(entry: Map.Entry<String, ArazzoExpression>): Result {
        val value = entry.value
        // Throws if the output expression cannot be resolved against the response pattern
        patternResolver.resolvePattern(outputPattern, dataResolver.resolver, value.strip())
        // Reaching this line means resolution did not throw, and the resolved pattern itself is
        // discarded.
        return Result.Success()
    }
}
