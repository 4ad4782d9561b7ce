/*
 * What generation asks of one step. Steps are visited last to first: resolveWith lets the step's
 * outputs answer what the later steps asked for (applyOutputs), finish adds what the step itself
 * asks for (applyInputs), and createStep rewrites the step from the bindings decided for it.
 * resolveWorkflowOutput gives the pattern an output expression of the step reads ("$response.body#/id");
 * the stack of workflow references lets a nested workflow call report a cycle.
 * The companion picks the resolver for a step kind and holds the criteria helpers the resolvers
 * and validation share.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.PatternWithResolver
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.arazzo.internal.workflow.ParameterLocation

internal interface OutputResolver {
    val stepId: String

    fun applyOutputs(registry: RequestRegistry): RequestRegistry

    fun applyInputs(registry: RequestRegistry): RequestRegistry = registry

    fun resolveWith(registry: RequestRegistry): RequestRegistry = applyOutputs(registry)

    fun finish(registry: RequestRegistry): RequestRegistry = applyInputs(registry)

    fun resolveWorkflowOutput(name: String, workflows: List<WorkflowReference> = emptyList()): ReturnValue<PatternWithResolver>

    /**
     * The pattern the output expression reads, as a workflow's outputs are resolved through it.
     */
    fun withFallback(output: String): ReturnValue<PatternWithResolver> = resolveWorkflowOutput(output)

    fun createStep(bindings: List<ArgumentBinding>): Step2

    companion object {
        /**
         * A step calling a workflow resolves through that workflow, a GraphQL step through its
         * operation, any other step through its response (or message).
         */
        fun resolve(step: Step2, workflow: Workflow, settings: ArazzoSettings): OutputResolver = when (step) {
            is WorkflowStep -> StepResolver(step, settings)
            is GraphQLStep -> GraphQLStepBuilder(step)
            else -> ResponseStepResolver(step, workflow)
        }

        /**
         * Criteria are compared by their condition text, blanks ignored: "$x == null" matches
         * "$x==null".
         */
        fun containsCondition(criteria: List<SuccessCriterion>, condition: String): Boolean =
            criteria.any { normalize(it.condition) == normalize(condition) }

        fun withCriterion(criteria: List<SuccessCriterion>, condition: String): List<SuccessCriterion> =
            if (containsCondition(criteria, condition)) criteria
            else criteria + SuccessCriterion(condition, type = CriteriaType.SIMPLE)

        /**
         * An action name from the expression or pointer it guards: "#/data/me/id" with "IsMissing"
         * gives "dataMeIdIsMissing".
         */
        fun actionName(source: String, suffix: String): String =
            ExpressionHelper.toExpression(source.removePrefix("$")) + suffix

        private fun normalize(condition: String): String = condition.filterNot { it.isWhitespace() }
    }
}

/**
 * One row per value the step asks for, known by its name: the value resolved for it (an earlier
 * step's output or a workflow input) becomes a parameter of this step at location.
 */
internal fun OutputResolver.buildPatterns(inputs: Map<String, Pattern>, location: ParameterLocation): List<ExampleRow> =
    inputs.map { (name, pattern) ->
        ExampleRow(name, pattern, name) { value -> Result.success(ArgumentBinding.ParameterBinding(withoutOptionality(name), location, value, stepId)) }
    }
