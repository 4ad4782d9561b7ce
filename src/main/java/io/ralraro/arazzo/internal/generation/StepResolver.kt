/*
 * Turns a step that calls another workflow into registry entries and a concrete WorkflowStep.
 * applyInputs registers the called workflow's object inputs as internal parameters. applyOutputs
 * resolves the called workflow's outputs by giving each of its steps its own OutputResolver, then
 * exposes them under $steps.<stepId>.outputs. resolveWorkflowOutput does the same for one output
 * name and carries a stack of workflow references so that a cycle is reported rather than
 * followed. applyBindings folds argument bindings over the step, producing copies with added
 * parameters, dependencies, END actions and output selections.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.resolveWorkflowOutputs
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.PatternWithResolver
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.StepParameter
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.breadCrumb
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.unwrapOrContractException

internal class StepResolver(
    private val step: WorkflowStep,
    private val context: ArazzoSettings
) : OutputResolver {
    /**
     * Used as the registry key and in every "STEP.<stepId>" breadcrumb.
     */
    override val stepId = step.stepId

    /**
     * Passed unchanged to applyOutputSelections.
     */
    private var inlineOutputs = false

    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        val workflow = step.targetDetails.workflow
        // A called workflow with no declared outputs leaves the registry untouched and skips
        // resolution entirely.
        if (workflow.outputs.isEmpty()) return registry
        val stepKey = "STEP.$stepId"
        // Each step of the called workflow resolves its own outputs. A failure gets the breadcrumb
        // "STEP.<stepId>" and is thrown as a ContractException here rather than returned.
        val outputs =
            resolveWorkflowOutputs(workflow) { stepObject, outputName ->
                OutputResolver.resolve(stepObject, workflow, context).resolveWorkflowOutput(outputName)
            }.breadCrumb(stepKey).unwrapOrContractException()
        // The resolved pattern must hold an object under "outputs". Every entry's resolveValue
        // captures it for the null check at lookup time.
        val pattern =
            outputs.pattern.pattern[OUTPUTS_KEY] as? JSONObjectPattern
                ?: throw ContractException("Unable to resolve outputs for workflow '${workflow.workflowId}'")
        // The backslash keeps "$steps" literal. For example, step "login" gives the prefix
        // "$steps.login.outputs", and an output "token" gets the path
        // "$steps.login.outputs.token".
        val outputsPrefix = "\$steps.${step.stepId}.$OUTPUTS_KEY"
        val entries =
            outputs.outputPatterns.map { (name, entry) ->
                OutputSelection(
                    name = "$outputsPrefix.$name",
                    sourceName = OUTPUTS_KEY,
                    pattern = entry.pattern,
                    resolver = entry.resolver,
                    result = { lookup ->
                        ArgumentBinding.NullCheck.create(step.stepId, OUTPUTS_KEY, pattern, lookup)
                    }
                )
            }
        // Only the outputs this step declares are requested from the registry, even though entries
        // are built for every output of the called workflow.
        val stepOutputNames = step.outputs.keys
        return registry.applyOutputSelections(
            stepId = stepId,
            inlineOutputs = inlineOutputs,
            outputsPrefix = outputsPrefix,
            entries = entries,
            requestedOutputNames = stepOutputNames,
        )
    }

    override fun applyInputs(registry: RequestRegistry): RequestRegistry {
        val inputs = getWorkflowInputs(step.targetDetails)
        val inputEntries = buildPatterns(inputs, ParameterLocation.INTERNAL)
        return registry.addSteps(stepId, inputEntries)
    }

    override fun resolveWorkflowOutput(
        name: String,
        workflows: List<WorkflowReference>
    ): ReturnValue<PatternWithResolver> {
        // The stack gets this reference appended, so a cycle message ends with the repeated
        // reference. For example, workflows [A, B] plus a step referencing A reads "A -> B -> A".
        val stack = workflows + step.targetDetails
        if (workflows.contains(step.targetDetails)) {
            val cycle = stack.joinToString(" -> ") { "${it.document.spec.specFile.name}#${it.workflowId}" }
            return HasFailure<PatternWithResolver>("Workflow reference cycle while resolving outputs: $cycle")
                .breadCrumb("STEP.$stepId")
                .cast()
        }
        val workflow = step.targetDetails.workflow
        // The extended stack is passed down, so nested workflow calls see the whole chain. Only
        // the output matching the name is picked from the resolved set.
        return resolveWorkflowOutputs(workflow) { stepObject, outputName ->
            OutputResolver.resolve(stepObject, workflow, context).resolveWorkflowOutput(outputName, stack)
        }.ifValue { outputs -> outputs.resolve(name.removePrefix("\$")) }.breadCrumb("STEP.$stepId")
    }

    fun applyBindings(bindings: List<ArgumentBinding>): WorkflowStep {
        // A SubWorkflow wraps the current step in a fresh resolver and recurses with the nested
        // bindings. A StepTransform result is cast, so a transform returning another Step type
        // fails with a ClassCastException. GraphQL and unsupported bindings always throw.
        fun apply(current: WorkflowStep, binding: ArgumentBinding): WorkflowStep = when (binding) {
            is ArgumentBinding.ParameterBinding -> withParameter(current, binding.name, binding.value)
            is ArgumentBinding.NullCheck -> applyCriteria(current, binding)
            is ArgumentBinding.SubWorkflow -> StepResolver(current, context).applyBindings(binding.bindings)
            is ArgumentBinding.StepTransform -> binding.transform(current) as WorkflowStep
            is GraphQLArgument -> throw IllegalArgumentException("A GraphQL argument binding cannot be applied to a workflow call")
            is ArgumentBinding.Unsupported -> throw IllegalArgumentException("${binding::class.simpleName} cannot be applied to a workflow call")
        }
        // Bindings apply in list order, starting from the original step. A later parameter binding
        // with the same name replaces an earlier one.
        return bindings.fold(this.step) { current, binding -> apply(current, binding) }
    }

    override fun createStep(bindings: List<ArgumentBinding>): WorkflowStep = applyBindings(bindings)

    // Adds an END action for a missing output unless the same condition is already checked.
    private fun applyCriteria(
        step: WorkflowStep,
        binding: ArgumentBinding.NullCheck
    ): WorkflowStep {
        // Output selections are updated on every path, even when no END action is added.
        val updated = binding.updateOutputs(step.outputs)
        // Only optional selectors can be missing at runtime, so only they get an END action.
        if (!binding.selector.isOptional) return step.copy(outputs = updated)
        // When the builder yields no expression for the pointer, no condition can be written, and
        // only the outputs change.
        val source = binding.selector.pointer.takeIf { it.isNotEmpty() } ?: return step.copy(outputs = updated)
        // The output expression is appended to the binding's base path and compared to null. The
        // result is a criterion such as "<expression> == null".
        val condition = "${ArazzoExpression(binding.expression).toJson()} == null"
        // Both onSuccess criteria and the step's success criteria are checked, so a condition
        // already present in either is not added twice.
        val existing = (step.onSuccess.flatMap { it.criteria } + step.successCriteria)
        if (OutputResolver.containsCondition(existing, condition)) return step.copy(outputs = updated)
        val action =
            SuccessAction(
                name = OutputResolver.actionName(source, "IsMissing"),
                type = ActionType.END,
                criteria = listOf(SuccessCriterion(condition, type = CriteriaType.SIMPLE)),
            )
        // The new action goes after any existing onSuccess actions, keeping their order.
        return step.copy(onSuccess = step.onSuccess + action, outputs = updated)
    }

    private fun withParameter(
        step: WorkflowStep,
        name: String,
        output: ResponseValue
    ): WorkflowStep {
        // Any parameter with the same name is dropped, so the new one replaces it and ends up last
        // in the list.
        val existing = step.parameters.filter { it.name != name }
        // The value is the expression the input is filled from: an earlier step's output or a
        // workflow input.
        val value = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(output.value))
        val parameter = StepParameter(name, ParameterLocation.INTERNAL, value)
        return step.copy(
            parameters = existing + parameter,
            dependsOn = (step.dependsOn.orEmpty() + output.dependsOn).distinct()
        )
    }

    private fun getWorkflowInputs(reference: WorkflowReference): Map<String, Pattern> {
        // The inputs pattern is resolved through the workflow's resolver first. An AnyValuePattern
        // means no inputs, an object yields its property patterns, and anything else throws.
        return when (val inputs = resolvedHop(reference.workflow.inputs, reference.workflow.resolver)) {
            is AnyValuePattern -> emptyMap()
            is JSONObjectPattern -> inputs.pattern
            else -> throw ContractException("""
            Workflow '${reference.workflow.workflowId}' declares non-object inputs (${inputs::class.simpleName}).
            Workflow calls support object inputs only.
            """.trimIndent())
        }
    }

    companion object {
        private const val OUTPUTS_KEY = "outputs"
    }
}
