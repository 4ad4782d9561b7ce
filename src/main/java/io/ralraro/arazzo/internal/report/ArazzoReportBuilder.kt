/*
 * Joins workflow outputs with test result records into one document per spec, listing its
 * workflows and their scenarios. Both inputs are keyed by spec path, workflow id and scenario
 * name. Statuses roll up from records to scenario, then workflow, then spec, and any failure wins
 * at every level.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.reporter.model.TestResult

private const val PASSED_STATUS = "passed"
private const val FAILED_STATUS = "failed"
private const val SKIPPED_STATUS = "skipped"

internal fun buildDocuments(
    outputs: List<ArazzoWorkflowOutput>,
    results: List<ArazzoTestResultRecord>
): List<ArazzoWorkflowOutputDocument> {
    val outputsByScenario = outputs.groupBy {
        WorkflowOutputScenarioKey(it.specPath, it.workflowId, it.contextName)
    }
    // Records are keyed by specId and their input context's scenario name. These must equal the
    // output's specPath and contextName for outputs and results to meet in one scenario.
    val resultsByScenario = results.groupBy {
        WorkflowOutputScenarioKey(it.specId, it.workflow, it.inputContext.scenarioName)
    }

    // A scenario exists if it has outputs, results or both. With no results it resolves to
    // skipped, and with no outputs it gets an empty map.
    val scenarioKeys = (outputsByScenario.keys + resultsByScenario.keys).distinct()
    val workflowKeys = scenarioKeys.map { WorkflowOutputWorkflowKey(it.specPath, it.workflowId) }.distinct()

    return workflowKeys.groupBy { it.specPath }.map { (specPath, workflowKeys) ->
        val workflows = workflowKeys.map { workflowKey ->
            val scenarios = scenarioKeys
                .filter { it.specPath == workflowKey.specPath && it.workflowId == workflowKey.workflowId }
                .map { scenarioKey ->
                    val scenarioResults = resultsByScenario[scenarioKey].orEmpty()
                    val result = resolveStepStatus(scenarioResults)
                    // When a scenario recorded several outputs, only the last one is kept.
                    val outputValues = outputsByScenario[scenarioKey]?.lastOrNull()?.outputs.orEmpty()
                    ArazzoWorkflowOutputScenario(
                        name = scenarioKey.scenarioName,
                        result = result,
                        outputs = outputValues
                    )
                }
            ArazzoWorkflowOutputWorkflow(
                id = workflowKey.workflowId,
                result = aggregateStatus(scenarios.map { it.result }),
                scenarios = scenarios
            )
        }

        ArazzoWorkflowOutputDocument(
            specPath = specPath,
            result = aggregateStatus(workflows.map { it.result }),
            workflows = workflows
        )
    }
}

/**
 * For example, a non-pending Failed record alongside a Success gives failed. A list of only
 * NotCovered records, or an empty list, gives skipped.
 */
private fun resolveStepStatus(records: List<ArazzoTestResultRecord>): String {
    return when {
        records.hasFailure() -> FAILED_STATUS
        records.any { it.testResult != TestResult.NotCovered } -> PASSED_STATUS
        else -> SKIPPED_STATUS
    }
}

private fun aggregateStatus(statuses: List<String>): String {
    return when {
        statuses.any { it == FAILED_STATUS } -> FAILED_STATUS
        // isNotEmpty stops an empty list from counting as skipped, so it falls through to passed.
        // A list of skipped and passed also gives passed.
        statuses.all { it == SKIPPED_STATUS } && statuses.isNotEmpty() -> SKIPPED_STATUS
        else -> PASSED_STATUS
    }
}

/**
 * A Failed or Error record counts unless it is pending, and input-assert records count even when
 * pending.
 */
private fun List<ArazzoTestResultRecord>.hasFailure(): Boolean {
    return any {
        (it.testResult == TestResult.Failed || it.testResult == TestResult.Error) &&
            (it.isForInputAssert || !it.isPending())
    }
}

/**
 * A record is pending when some action result is a checked OnFailureAction with a non-null
 * instruction.
 */
internal fun ArazzoTestResultRecord.isPending(): Boolean {
    return actionResults.any {
        it.action is OnFailureAction &&
            it.checked &&
            it.instruction != null
    }
}
