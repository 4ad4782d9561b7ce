/*
 * Callback that receives each finished workflow with its outputs; the companion's listener ignores
 * every call.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Workflow

fun interface WorkflowListener2 {
    fun onWorkflowComplete(workflow: Workflow, outputs: Map<String, Any?>)
    
    companion object {
        val noOpListener: WorkflowListener2 = WorkflowListener2 { _, _ -> }
    }
}
