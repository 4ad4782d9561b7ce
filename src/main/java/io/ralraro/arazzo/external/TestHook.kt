/*
 * Bundles the hooks, server choice, per-source base URLs, labels and config path into
 * WorkflowTestSettings and stores them in the holder from ArazzoContractTests, where the tests
 * pick them up.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.WorkflowTestSettings
import io.ralraro.core.getConfigFilePath

inline fun List<WorkFlowTestHook>.onEachListener(block: (WorkFlowTestHook) -> Unit): Unit {
    // A failing hook must not stop the remaining hooks from running.
    for (element in this) runCatching { block(element) }
}

/**
 * configFilePath defaults to the result of getConfigFilePath(), which is evaluated on each call
 * that omits it.
 */
fun setWorkflowTestSettings(
    contractPaths: String,
    hooks: List<WorkFlowTestHook>,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet(),
    configFilePath: String = getConfigFilePath()
) {
    val settings = WorkflowTestSettings(
        workflowHooks = hooks,
        internalServerName = serverName,
        internalServerUrlIndex = serverUrlIndex,
        internalServerUrlProperties = sourceNameToBaseUrl,
        labels = labels,
        internalContractPaths = contractPaths,
        internalConfigFilePath = configFilePath
    )
    // This replaces whatever settings the holder had before.
    ArazzoContractTests.contextHolder.set(settings)
}
