/*
 * Logs console warnings about Receive async steps in the root spec's workflows and in the
 * workflows resolved from its dependencies. validate pairs each workflow with its source path,
 * drops repeats through distinctByPathKey and passes each one to warnAsyncSteps, which asks
 * hasDependentStep whether any later step waits on it. Any exception is returned as HasException
 * instead of being thrown.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

internal class AsyncStepValidator(
    private val context: ArazzoConverter,
    private val document: WorkflowResolver,
) {
    fun validate(): ReturnValue<Unit> = runCatching {
        val root = context.specFile.canonicalFile.toPath()
        val flows = buildList {
            document.steps.forEach { add(root to it) }
            document.dependencies.forEach { add(it.document.canonicalFile.toPath() to it.workflow) }
        }
        distinctByPathKey(flows).forEach(::warnAsyncSteps)
    }.fold(
        onSuccess = { HasValue(it) },
        onFailure = { HasException(it) }
    )

    private fun warnAsyncSteps(workflow: Workflow) {
        workflow.steps.forEachIndexed { index, step ->
            if (step !is AsyncStep || step.action != StepObjectAction.Receive) return@forEachIndexed

            // A non-terminal Receive step gets only the synchronous warning and skips the
            // dependency check below.
            if (!step.isCompleted) {
                consoleLog(
                    """
                    WARNING: Receive step '${step.stepId}' has control-flow actions and will run synchronously, not asynchronously.
                    """.trimIndent()
                )
                return@forEachIndexed
            }

            // Stays silent if some later step depends on it.
            if (hasDependentStep(workflow, index, step.stepId)) return@forEachIndexed

            consoleLog(
                """
                WARNING: Step ${step.stepId} runs asynchronously; nothing depends on it, so a failure will surface at workflow completion.
                Steps after ${step.stepId} may run before that, and their effects stand.
                """.trimIndent()
            )
        }
    }

    // True when any step after the given index lists this step in its dependsOn.
    private fun hasDependentStep(workflow: Workflow, index: Int, stepId: String): Boolean {
        // With workflowId checkout and stepId pay this is $workflows.checkout.steps.pay; only
        // steps after index are searched, so references from earlier steps don't count.
        val ref = "\$workflows.${workflow.workflowId}.steps.$stepId"
        return workflow.steps.drop(index + 1).any { later ->
            later.withSource(workflow.workflowId).dependsOn.orEmpty().contains(ref)
        }
    }
}
