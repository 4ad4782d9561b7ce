/*
 * Names one workflow of a document by id; both properties re-read the document on every access.
 */
package io.ralraro.arazzo.internal.workflow

data class WorkflowReference(val document: ArazzoDocument, val workflowId: String) {
    val workflow: Workflow
        get() = document.getWorkflow(workflowId)

    val steps: List<ApiBuilder<*, *>>
        get() = document.spec.apiDefinitions
}
