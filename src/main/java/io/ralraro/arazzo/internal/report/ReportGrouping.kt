/*
 * Works out the API name, protocol, base URL and source behind an executed step, and nests result
 * records by spec, workflow and step. Workflow steps report the fixed protocol "Arazzo" with a
 * null base URL. Operation steps take their protocol and base URL from their API data when they can.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.arazzo.internal.workflow.AsyncStep

private fun ExecutionResult.buildSummary(): ApiInformation {
    return when (val step = this.step) {
        is WorkflowStep -> ApiInformation(
            apiName = step.targetDetails.document.canonicalFile.nameWithoutExtension,
            protocol = "Arazzo",
            baseUrl = null,
            source = step.targetDetails.document.canonicalFile.path
        )
        is Step -> {
            // runCatching turns any exception from parameterKind into null. The protocol then
            // falls back to the step's own protocol, and the base URL becomes an empty string rather
            // than null.
            val kind = runCatching { (step as? AsyncStep)?.let { it.apiData.parameterKind(it) } }.getOrNull()
            ApiInformation(
                apiName = step.apiData.apiName,
                protocol = kind?.protocol?.name ?: step.protocol.name,
                baseUrl = kind?.host.orEmpty(),
                source = step.apiData.specPath,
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
