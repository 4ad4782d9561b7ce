/*
 * Holds one scenario's workflow outputs, keyed by spec, workflow and context name.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoWorkflowOutput(
    val specPath: String,
    val workflowId: String,
    val contextName: String,
    val outputs: Map<String, Any?>,
)
