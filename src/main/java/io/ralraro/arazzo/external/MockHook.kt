/*
 * Helpers for workflow mock hooks: run a block on each hook, and store mock settings in the
 * ArazzoContractTests context holder.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.WorkflowTestSettings

fun List<WorkFlowMockHook>.onEachListener(block: (WorkFlowMockHook) -> Unit) = this.forEach(block)

fun setWorkflowMockSettings(
    host: String? = null,
    port: Int? = null,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet()
) {
    ArazzoContractTests.contextHolder.set(
        WorkflowTestSettings(
            internalServerUrlProperties = sourceNameToBaseUrl,
            internalServerUrl = if (host != null && port != null) "http://$host:$port" else null,
            internalServerUrlIndex = serverUrlIndex,
            internalServerName = serverName,
            labels = labels,
        )
    )
}
