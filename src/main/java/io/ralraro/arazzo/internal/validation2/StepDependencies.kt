/*
 * Holds, for each step of a workflow, the set of outputs it uses as computed by
 * StepOutputResolver, and answers lookups by step id, giving an empty set for unknown ids.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.Workflow

class StepDependencies private constructor(
    private val dependencies: Map<String, Set<String>>,
) {
    companion object {
        fun of(workflow: Workflow): StepDependencies {
            val resolver = StepOutputResolver(workflow)
            return StepDependencies(resolver.getUsedOutputsByStep())
        }
    }

    fun dependenciesOf(stepId: String): Set<String> = dependencies[stepId].orEmpty()
}
