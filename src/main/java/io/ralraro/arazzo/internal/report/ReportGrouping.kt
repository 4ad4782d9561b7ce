/*
 * Works out the API name, protocol, prefix and spec path behind an executed step, and nests result
 * records by spec, workflow and step. Workflow steps report the fixed protocol "Arazzo" with a
 * null prefix. Operation steps take their protocol and prefix from the operation when they can.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.WorkflowStep

private fun ExecutionResult.buildSummary(): ApiInformation {
    return when (val step = this.step) {
        is WorkflowStep -> ApiInformation(
            apiName = step.targetDetails.apiName,
            protocol = "Arazzo",
            prefix = null,
            specPath = step.targetDetails.target.uri.path
        )
        is Step -> {
            // runCatching turns any exception from parameterKind into null. The protocol then
            // falls back to the step's own protocol, and the prefix becomes an empty string rather
            // than null.
            val kind = runCatching { step.operation.parameterKind() }.getOrNull()
            ApiInformation(
                apiName = step.operation.apiName,
                protocol = kind?.protocol?.name ?: step.protocol.name,
                prefix = kind?.prefix.orEmpty(),
                specPath = step.operation.specPath,
            )
        }
    }
}

/**
 * groupBy keeps keys and records in first-seen order, so map iteration follows the order of the
 * input records.
 */
fun List<ArazzoTestResultRecord>.groupResults(): Map<String, Map<String, Map<String, List<ArazzoTestResultRecord>>>> {
    return this
        .groupBy { it.specId }
        .mapValues { (_, specResults) ->
            specResults.groupBy { it.workflow }.mapValues { (_, workflowResults) ->
                workflowResults.groupBy { it.step }
            }
        }
}

fun summarize(result: ExecutionResult): ApiInformation {
    return result.buildSummary()
}
