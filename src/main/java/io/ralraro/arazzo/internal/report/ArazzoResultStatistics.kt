/*
 * Holds total and missed counts of steps and workflows, plus partly missed workflows.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int,
)
