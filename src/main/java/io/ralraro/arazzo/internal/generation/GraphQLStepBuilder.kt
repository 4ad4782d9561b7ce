/*
 * Turns a GraphQL workflow step into registry outputs, matches a path against the step's GraphQL
 * response pattern, and rewrites the step from a list of argument bindings. One operation context
 * is built from the step's API data at construction, and every method reads its resolver and root
 * fields. buildOutputs registers one output per root field under the step's outputs prefix.
 * applyOutputs and createStep both run null checks through MutationContextFactory and
 * OutputMapper. createStep then folds the flattened bindings into a copy of the step with a
 * regenerated query and a success criterion requiring no first GraphQL error.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.generation.ArgumentBinding.NullCheck
import io.ralraro.arazzo.internal.generation.ArgumentBinding.ParameterBinding
import io.ralraro.arazzo.internal.generation.ArgumentBinding.StepTransform
import io.ralraro.arazzo.internal.generation.ArgumentBinding.SubWorkflow
import io.ralraro.arazzo.internal.generation.ArgumentBinding.Unsupported
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.arazzo.internal.generation.mutation.MutationContextFactory
import io.ralraro.arazzo.internal.generation.mutation.OutputMapper
import io.ralraro.arazzo.internal.generation.mutation.OutputMapping
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.graphqlResponsePattern
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.Parameter
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.PatternWithResolver
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.breadCrumb
import io.ralraro.graphql.internal.pattern.GraphqlResponsePattern

internal class GraphQLStepBuilder(
    private val step: GraphQLStep
) : OutputResolver {
    /**
     * Computed once per builder, so the resolver getter and all methods share the same operation
     * context.
     */
    private val context: ArazzoGraphQLOperation = step.apiData.resolveOperation(step)
    override val stepId = step.stepId
    /**
     * The step's resolved flag is what gets passed to the registry as the required flag for its
     * outputs.
     */
    private val isRequired = step.isCompleted
    val resolver: Resolver get() = context.resolver

    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        // The backslash keeps the dollar literal, so a step "login" gets the prefix
        // "$steps.login.outputs".
        val prefix = "\$steps.$stepId.outputs"
        val entries = context.rootFields.map { field ->
            val graphqlPattern = field.scenario.httpResponsePattern.body as? GraphqlResponsePattern
                ?: error("Expected a GraphQL response pattern for root field '${field.fieldName}'")
            // Output names use the alias but keys use the real field name: field "user" aliased
            // "me" gives name "$steps.login.outputs.data.me" and key "response.body.data.user".
            val name = "$prefix.data.${field.aliasOrName}"
            val key = "response.body.data.${field.fieldName}"
            // Wrapping as {"data": {alias: body}} lets the null check see the field at the same
            // depth it has in the full response body.
            val fieldPattern = graphqlPattern.patternFor(field.field, context.parsedDocument, context.resolver3)
            val valuePattern = wrapInData(field.aliasOrName, fieldPattern)
            OutputSelection(
                name = name,
                sourceName = "response.body",
                pattern = fieldPattern,
                resolver = context.resolver,
                key = key,
                result = { resultFromBody(valuePattern, it) }
            )
        }
        // The declared output names are passed with the selections so the registry can relate them
        // to the generated entries.
        return registry.applyOutputSelections(stepId, isRequired, prefix, entries, step.outputs.keys)
    }

    /**
     * Builds the null check for a matched entry against the wrapped pattern, tied to this step and
     * the response body source.
     */
    private fun resultFromBody(valuePattern: Pattern, it: PatternEntry) =
        NullCheck.create(stepId, "response.body", valuePattern, it)

    private fun wrapInData(name: String, fieldPattern: Pattern): Pattern {
        val dataPattern = JSONObjectPattern(mapOf(name to fieldPattern))
        return JSONObjectPattern(mapOf("data" to dataPattern))
    }

    /**
     * GraphQL steps need no final registry work, so the registry passes through unchanged.
     */
    override fun finish(registry: RequestRegistry): RequestRegistry {
        return registry
    }

    override fun resolveWorkflowOutput(path: String, references: List<WorkflowReference>): ReturnValue<PatternWithResolver> {
        // Any exception, including one thrown while building the pattern, is caught here and
        // returned as HasException instead of escaping.
        val result = runCatching {
            val resolver = context.resolver
            val pattern = graphqlResponsePattern(context)
            PatternWithResolver(graphqlParser.resolvePattern(pattern, resolver, path.removePrefix("$")), resolver)
        }
        val returnValue: ReturnValue<PatternWithResolver> = result.fold(
            onSuccess = { HasValue(it) },
            onFailure = { HasException(it) }
        )
        // Tags both success and failure with "STEP.<stepId>" so errors show which step produced
        // them.
        return returnValue.breadCrumb("STEP.$stepId")
    }

    fun applyOutputs(registry: RequestRegistry, mutations: List<NullCheck>): RequestRegistry {
        val mutationContext = MutationContextFactory.create(context, mutations)
        val mutationResult = OutputMapper.map(mutationContext)
        // Each mapped output becomes an example row whose result wraps the response value and its
        // mapping in a GraphQLArgument.
        val entries = mutationResult.map {
            ExampleRow(it.key, it.pattern, it.sourceName) { entry -> resultFromMutation(it, entry) }
        }
        return registry.addSteps(stepId, entries)
    }

    private fun resultFromMutation(
        mapping: OutputMapping,
        it: ResponseValue
    ): Result<GraphQLArgument> {
        // Never fails; the Result type only matches what the row callback expects.
        return Result.success(GraphQLArgument(stepId, it, mapping))
    }

    override fun createStep(mutations: List<ArgumentBinding>): GraphQLStep {
        // Flattening first means no SubWorkflow reaches the fold, so its error branch is only a
        // guard.
        val flattened = mutations.flatMap(::flatten)
        val inputArgs = flattened.filterIsInstance<GraphQLArgument>()
        val nullChecks = flattened.filterIsInstance<NullCheck>()
        val mutationContext = MutationContextFactory.create(context, nullChecks)
        // Input arguments are consumed by the mapper, which is why the fold leaves the step
        // unchanged for them.
        val mutationResult = OutputMapper.map(stepId, mutationContext, inputArgs)
        // Bindings apply in order, the mapper's extra mutations after the caller's. A
        // StepTransform whose result is not a GraphQLStep fails the cast.
        val updated = (flattened + mutationResult.mutations).fold(step) { current, binding ->
            when (binding) {
                is GraphQLArgument -> current
                is ParameterBinding -> addParameter(current, binding.name, binding.location, binding.value)
                is NullCheck -> applyOutputMutation(current, binding)
                is StepTransform -> binding.transform(current) as GraphQLStep
                is SubWorkflow -> error("Nested mutations must be flattened before applying")
                is Unsupported -> throw UnsupportedOperationException("GraphQL steps do not have a request body payload")
            }
        }
        // The query is replaced wholesale by the mapped outputs, discarding the previous query
        // text.
        return updated.copy(
            graphqlOperation = updated.graphqlOperation.copy(
                query = mutationResult.outputs.toGraphQLString()
            ),
            successCriteria = OutputResolver.withCriterion(updated.successCriteria, "\$response.body#/errors/0 == null")
        )
    }

    private fun applyOutputMutation(step: GraphQLStep, binding: NullCheck): GraphQLStep {
        val outputName = binding.outputName
        val updatedOutputs = binding.updateOutputs(step.outputs)
        // Outputs are always remapped; the early returns only skip adding a null-check END action.
        if (!binding.selector.isOptional) return step.copy(outputs = updatedOutputs)
        val resolved = binding.selector.pointer.takeIf { it.isNotEmpty() } ?: return step.copy(outputs = updatedOutputs)
        val nullCheckExpression = binding.expression
        val nullCheckValue = ArazzoExpression(nullCheckExpression).toJson()
        // Criteria from every onSuccess action and the step's own success criteria are checked, so
        // the same null check is never added twice.
        val existingCriteria = step.onSuccess.flatMap { it.criteria } + step.successCriteria
        if (OutputResolver.containsCondition(existingCriteria, "$nullCheckValue == null")) return step.copy(outputs = updatedOutputs)
        // The new action is appended after existing ones and named from the resolved fragment plus
        // "IsUnavailable".
        val newSuccessAction = step.onSuccess + SuccessAction(
            name = OutputResolver.actionName(resolved, "IsUnavailable"),
            type = ActionType.END,
            criteria = listOf(SuccessCriterion(condition = "$nullCheckValue == null", type = CriteriaType.SIMPLE))
        )
        return step.copy(outputs = updatedOutputs, onSuccess = newSuccessAction)
    }

    private fun addParameter(
        step: GraphQLStep,
        name: String,
        location: ParameterLocation,
        response: ResponseValue
    ): GraphQLStep {
        val binding = Parameter(
            name,
            location,
            ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(response.value))
        )
        // A parameter with the same name and location is replaced, and the new one is moved to the
        // end of the list.
        val bindings = step.parameters.filterNot { it.name == name && it.location == location } + binding
        // A missing dependsOn counts as empty, and distinct drops dependencies the step already
        // had.
        return step.copy(parameters = bindings, dependsOn = (step.dependsOn.orEmpty() + response.dependsOn).distinct())
    }

    /**
     * Recursive depth-first expansion keeps the bindings of nested workflows in their original
     * order.
     */
    private fun flatten(binding: ArgumentBinding): List<ArgumentBinding> {
        return when (binding) {
            is SubWorkflow -> binding.bindings.flatMap(::flatten)
            else -> listOf(binding)
        }
    }

    companion object {
        /**
         * Companion instances are shared by every builder.
         */
        private val graphqlParser = HeaderMatcher()
    }
}
