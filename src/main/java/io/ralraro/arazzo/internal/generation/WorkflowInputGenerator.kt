/*
 * Example inputs for the generated workflows: one object per workflow id holding, per step, a
 * value generated from that step's input schema with the defaults written over it. The inputs of
 * a step that an earlier step's action can cut off (an END or goto that leaves it out) are
 * optional in the returned pattern, since a run may never reach it; they still get an example.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class WorkflowInputGenerator(private val resolver: Resolver) {
    fun generateInputs(specs: List<WorkflowInputSpec>, dependencies: Map<String, List<StepDependency>>): GeneratedWorkflowInputs {
        val perWorkflow = specs.associate { spec ->
            val skippable = skippableSteps(spec.inputSchema.keys, dependencies[spec.workflowId].orEmpty())
            val pattern = JSONObjectPattern(spec.inputSchema.mapKeys { (stepId, _) -> if (stepId in skippable) "$stepId?" else stepId })
            val value = JSONObjectValue(spec.inputSchema.mapValues { (stepId, schema) -> example(schema, spec.inputDefaults[stepId].orEmpty()) })
            spec.workflowId to (pattern to value)
        }
        return GeneratedWorkflowInputs(
            value = JSONObjectValue(perWorkflow.mapValues { it.value.second }),
            pattern = JSONObjectPattern(perWorkflow.mapValues { it.value.first }),
        )
    }

    // A step is cut off by an action of another step when that action's upstream set leaves it out.
    private fun skippableSteps(stepIds: Set<String>, dependencies: List<StepDependency>): Set<String> =
        stepIds.filter { stepId -> dependencies.any { it.stepId != stepId && stepId !in it.upstream } }.toSet()

    private fun example(schema: Pattern, defaults: Map<String, Value>): Value {
        val generated = schema.generate(resolver)
        if (defaults.isEmpty() || generated !is JSONObjectValue) return generated
        return JSONObjectValue(generated.jsonObject + defaults)
    }
}
