/*
 * Holds the settings for a workflow test run: hooks, report directory, labels, and server and
 * contract overrides that are exposed only through read-only accessors. Two accessors replace
 * missing values with defaults. A secondary constructor copies whatever the given ThreadLocal
 * holds for the current thread.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.core.getConfigFilePath

data class WorkflowTestSettings(
    val workflowHooks: List<WorkFlowTestHook> = emptyList(),
    val reportBaseDirectory: String? = null,

    val labels: Set<String> = emptySet(),
    private val internalServerUrlProperties: Map<String, String>? = null,
    private val internalServerUrl: String? = null,
    private val internalAsyncServerUrl: String? = null,
    private val internalServerUrlIndex: Int? = null,
    private val internalServerName: String? = null,
    private val internalContractPaths: String? = null,
    private val internalConfigFilePath: String? = null,
    val timeout: Int? = null,
    val environment: String? = null,
    val excludedTags: Set<String> = emptySet(),
) {
    val serverUrl: String?
        get() = internalServerUrl

    val asyncServerUrl: String?
        get() = internalAsyncServerUrl

    val serverUrlIndex: Int?
        get() = internalServerUrlIndex

    val serverName: String?
        get() = internalServerName

    val contractPaths: String?
        get() = internalContractPaths

    // Falls back to the globally configured config file path
    val configFilePath: String
        get() = internalConfigFilePath ?: getConfigFilePath()

    /**
     * A null value reads as an empty map, so callers never need a null check.
     */
    val serverUrlProperties: Map<String, String>
        get() = internalServerUrlProperties ?: emptyMap()

    /**
     * If the ThreadLocal is empty, every field keeps its empty or null default. If it has a value,
     * the properties become a non-null map, and the config path is resolved now from the global
     * setting instead of at each read. The ThreadLocal is read separately for each field.
     */
    constructor(threadLocal: ThreadLocal<WorkflowTestSettings>) : this(
        workflowHooks = threadLocal.get()?.workflowHooks ?: emptyList(),
        reportBaseDirectory = threadLocal.get()?.reportBaseDirectory,
        labels = threadLocal.get()?.labels ?: emptySet(),
        internalServerUrlProperties = threadLocal.get()?.let { it.internalServerUrlProperties ?: emptyMap() },
        internalServerUrl = threadLocal.get()?.internalServerUrl,
        internalAsyncServerUrl = threadLocal.get()?.internalAsyncServerUrl,
        internalServerUrlIndex = threadLocal.get()?.internalServerUrlIndex,
        internalServerName = threadLocal.get()?.internalServerName,
        internalContractPaths = threadLocal.get()?.internalContractPaths,
        internalConfigFilePath = threadLocal.get()?.let { it.internalConfigFilePath ?: getConfigFilePath() },
        timeout = threadLocal.get()?.timeout,
        environment = threadLocal.get()?.environment,
        excludedTags = threadLocal.get()?.excludedTags ?: emptySet(),
    )
}
