/*
 * Counts and rows of a run's coverage, from its step records (input-assertion records left out).
 * A step is missed when every record of it is NotCovered (skipped); a workflow is missed when all
 * its steps are, and partly missed when some are. A failure that an action handled (retry, goto)
 * does not count against its step, as in the output documents.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.RunStatus
import io.ralraro.reporter.model.TestResult
import kotlin.math.roundToInt

private fun List<ArazzoTestResultRecord>.byStep(): Map<ArazzoSpecWorkflowStepKey, List<ArazzoTestResultRecord>> =
    filterNot { it.isForInputAssert }.groupBy { ArazzoSpecWorkflowStepKey(it.specId, it.workflow, it.step) }

private fun List<ArazzoTestResultRecord>.isMissed(): Boolean = all { it.testResult == TestResult.NotCovered }

internal fun calculateStatistics(operations: List<ArazzoTestResultRecord>): ArazzoResultStatistics {
    val steps = operations.byStep()
    val workflows = steps.entries.groupBy({ ArazzoSpecWorkflowKey(it.key.specId, it.key.workflowId) }, { it.value.isMissed() })
    return ArazzoResultStatistics(
        totalStepsCount = steps.size,
        missedStepsCount = steps.values.count { it.isMissed() },
        totalWorkflows = workflows.size,
        missedWorkflowsCount = workflows.values.count { missed -> missed.all { it } },
        partiallyMissedWorkflowsCount = workflows.values.count { missed -> missed.any { it } && !missed.all { it } },
    )
}

// One row per step, in the order steps were first run; the coverage of the step's workflow is
// shown on the workflow's first row only.
internal fun buildCoverageRows(operations: List<ArazzoTestResultRecord>): List<ConsoleCoverageRow> {
    val steps = operations.byStep()
    val workflows = steps.keys.groupBy { ArazzoSpecWorkflowKey(it.specId, it.workflowId) }
    return steps.map { (key, records) ->
        val workflowSteps = workflows.getValue(ArazzoSpecWorkflowKey(key.specId, key.workflowId))
        val run = workflowSteps.count { !steps.getValue(it).isMissed() }
        ConsoleCoverageRow(
            source = key.specId,
            description = records.first().specDisplayName,
            workflow = key.workflowId,
            step = key.stepId,
            coveragePercentage = (run * 100.0 / workflowSteps.size).roundToInt(),
            result = records.runStatus(),
            covered = workflowSteps.first() == key,
            stepCount = workflowSteps.size,
        )
    }
}

internal fun List<ArazzoTestResultRecord>.runStatus(): RunStatus {
    val counted = filter { it.testResult != TestResult.NotCovered }
    val failed = counted.count { (it.testResult == TestResult.Failed || it.testResult == TestResult.Error) && !it.isPending() }
    val passed = counted.count { it.testResult == TestResult.Success }
    return when {
        failed == 0 && passed == 0 -> RunStatus.SKIPPED
        failed == 0 -> RunStatus.SUCCESS
        passed == 0 -> RunStatus.FAILED
        else -> RunStatus.MIXED
    }
}
