/*
 * Callback invoked when a workflow finishes for a context, receiving that workflow's outputs.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Workflow

fun interface WorkflowListener {
    fun onWorkflowComplete(context: ArazzoStep, workflow: Workflow, outputs: Map<String, Any?>)

    companion object {
        // noOp always returns this one shared instance.
        private val NO_OP = WorkflowListener { _, _, _ -> }

        fun noOp(): WorkflowListener = NO_OP
    }
}
