/*
 * Works out, for GraphQL contract tests, which spec files to test and which host and port each one
 * runs against. Construction resolves the config file path and loads the Ralraro config once,
 * and both contract-path loading and host/port resolution read from it. Paths passed in directly
 * take precedence over those listed in the config file. Host and port are resolved per spec path.
 */
package io.ralraro.graphql.testing

import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.orDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.runnableContractsOrThrowIfAllSupporting
import io.ralraro.graphql.internal.GraphQLContractFiles
import io.ralraro.graphql.config.GraphQLTestConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * Every constructor field is optional, and a null field defers to the config file or the companion
 * defaults.
 */
data class GraphQLTestSettings(
    private val port: Int? = null,
    private val host: String? = null,
    private val contractPaths: List<String>? = null,
    private val ralraroConfigFilePath: File? = null,
    val insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff()
        .also { it.validate() }
) {
    // An explicit file is made canonical, and otherwise the path comes from getConfigFilePath().
    private val configFilePath: String =
        ralraroConfigFilePath?.canonicalPath ?: getConfigFilePath()
    // Loaded eagerly, so every copy made through the ThreadLocal constructor reads the config file
    // again.
    val ralraroConfig: RalraroConfig =
        loadRalraroConfigOrNull(configFilePath, ralraroConfigFilePath != null).orDefault()

    companion object {
        private const val defaultHost = "localhost"
        private const val defaultPort = 8080

        // Keeps only entries whose path GraphQLContractFiles treats as a GraphQL spec.
        private fun filterRunnableTestContracts(source: ContractSource): List<ContractSourceEntry> {
            return source.testContracts.filter { GraphQLContractFiles.isGraphQLSpecPath(it.path) }
        }
    }

    // Calls get() once per field, so a thread-local holding null gives all-null fields and freshly
    // sniffed, validated insights options.
    constructor(settings: ThreadLocal<GraphQLTestSettings>) : this(
        settings.get()?.port,
        settings.get()?.host,
        settings.get()?.contractPaths,
        settings.get()?.ralraroConfigFilePath,
        settings.get()?.insightsReportOptions ?: InsightsReportOptions.sniff().also { it.validate() }
    )

    // Explicit paths short-circuit here, and only when none survive filtering is the config file
    // consulted.
    fun loadContractPaths(): List<ContractPathData> {
        val configuredContractPaths = configuredContractPaths()
        if (configuredContractPaths != null) return configuredContractPaths

        val contractPaths = contractFilePathsFrom(
            configFilePath,
            WorkingDirectory().path,
            contractSelector = ::filterRunnableTestContracts
        )
        return runnableContractsOrThrowIfAllSupporting(contractPaths, SpecType.GRAPHQL)
    }

    // Returns null rather than an empty list, so for example listOf("", "notes.txt") yields null
    // and the caller falls back to the config.
    private fun configuredContractPaths(): List<ContractPathData>? {
        return contractPaths
            ?.filter { it.isNotBlank() }
            ?.filter { GraphQLContractFiles.isGraphQLSpecFile(File(it)) }
            ?.map { ContractPathData("", it) }
            ?.takeIf { it.isNotEmpty() }
    }

    // Spec-specific configuration wins over these settings, which win over the defaults.
    fun resolveHost(contractPath: String): String {
        // Any exception from loading spec-level config is swallowed and treated as having no spec
        // host.
        return runCatching { GraphQLTestConfig.loadForSpec(ralraroConfig, contractPath) }.getOrNull()?.host
            ?: host
            ?: defaultHost
    }

    // Same precedence chain as resolveHost, falling back to 8080 when neither spec config nor
    // settings give a port.
    fun resolvePort(contractPath: String): Int {
        return runCatching { GraphQLTestConfig.loadForSpec(ralraroConfig, contractPath) }.getOrNull()?.port
            ?: port
            ?: defaultPort
    }
}
