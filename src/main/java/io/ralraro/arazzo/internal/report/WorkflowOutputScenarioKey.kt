/*
 * Identifies a scenario by spec path, workflow id and scenario name, with data-class equality
 * comparing all three.
 */
package io.ralraro.arazzo.internal.report

internal data class WorkflowOutputScenarioKey(
    val specPath: String,
    val workflowId: String,
    val scenarioName: String
)
