/*
 * Gathers the AsyncAPI spec files that the Ralraro config lists for testing and stubbing, and
 * wraps each one as a SpecExecutionInfo. Each lister passes contractFilePathsFrom the config path,
 * the working directory, the branch-matching flag and one of the private entry selectors below. It
 * then keeps only the files that AsyncSpecification accepts as async specs. Files are looked up on
 * the filesystem first and in classpath resources second.
 */
package io.ralraro.async.config

import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.configFilePath
import io.ralraro.core.isContractFile
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.runnableContractsOrThrowIfAllSupporting
import io.ralraro.reporter.model.SpecType
import java.io.File
import java.nio.file.Path

// Uses the shorter of the contract path and its specification path, falling back to the contract path.
internal fun ContractPathData.specPathFromConfig(): String {
    // When both paths have the same length, the specification path is returned. Example: path
    // "a.yaml" and specificationPath "specs/a.yaml" give "a.yaml".
    val runSpecPath = this.specificationPath ?: return this.path
    return if (this.path.length < runSpecPath.length) this.path else runSpecPath
}

fun testSpecFiles(): List<File> = testSpecFiles(configFileName).map { it.file }
fun testSpecExecutionInfos(): List<SpecExecutionInfo> = testSpecFiles(configFileName)
fun stubSpecFiles(): List<File> = stubSpecFiles(configFileName).map { it.file }

fun stubSpecExecutionInfos(configFilePath: String = configFileName): List<SpecExecutionInfo> {
    // Supporting async test contracts are appended after the stub contracts, and nothing removes
    // duplicates. A file listed both ways therefore appears twice.
    return stubSpecFiles(configFilePath) + supportingAsyncSpecFiles(configFilePath)
}

fun supportingAsyncSpecFiles(configFilePath: String): List<SpecExecutionInfo> {
    // Unlike the other listers, the branch flag here comes from the config at the given path, not
    // from ralraroConfig().
    val entries = contractFilePathsFrom(
        configFilePath,
        WorkingDirectory().path,
        loadRalraroConfigIfAvailableElseDefault(configFilePath).matchBranchEnabled,
        ::supportingTestContractEntries,
    )

    // strict = false makes this async check looser than the ones used for test and stub files.
    return entries.map { SpecExecutionInfo(it) }.filter { AsyncSpecification.isAsyncSpec(it.file, strict = false) }
}

fun testSpecFiles(configFilePath: String): List<SpecExecutionInfo> {
    // The async check runs on raw entry paths through resolveFile, so a path missing from both
    // disk and classpath throws here instead of being dropped.
    val candidates = contractFilePathsFrom(
        configFilePath,
        WorkingDirectory().path,
        ralraroConfig().matchBranchEnabled,
        ::testContractEntries,
    ).filter { AsyncSpecification.isAsyncSpec(resolveFile(it.path)) }

    return runnableContractsOrThrowIfAllSupporting(candidates, SpecType.ASYNCAPI).map { SpecExecutionInfo(it) }
}

fun stubSpecFiles(configFilePath: String): List<SpecExecutionInfo> {
    return contractFilePathsFrom(
        configFilePath,
        WorkingDirectory().path,
        ralraroConfig().matchBranchEnabled,
        ::stubContractEntries,
    ).map { SpecExecutionInfo(it) }.filter {
        // Building SpecExecutionInfo resolves the file first, so a missing path throws before this
        // async check runs.
        AsyncSpecification.isAsyncSpec(it.file)
    }
}

/**
 * Any failure while reading or parsing the config file falls back to a default RalraroConfig.
 */
fun ralraroConfig(): RalraroConfig = runCatching { File(configFilePath).toRalraroConfig() }.getOrElse {
    RalraroConfig()
}

fun RalraroConfig.asyncReportDirPath(): Path = getReportDirPath("async")
fun resolveFile(path: String): File {
    val file = File(path)
    if (file.exists()) {
        return file
    }

    // The fallback treats the path as a resource name relative to the context class loader.
    val resourceUrl = Thread.currentThread().contextClassLoader.getResource(path)
        ?: error("File not found at path '$path' or in classpath resources.")
    return File(resourceUrl.toURI())
}

/**
 * Selects test contracts that are marked as supporting interfaces and have a contract-file
 * extension.
 */
private fun supportingTestContractEntries(source: ContractSource): List<io.ralraro.core.utilities.ContractSourceEntry> {
    return source.testContracts.filter { entry ->
        entry.supportingInterface && entry.path.isContractFile()
    }
}

private fun testContractEntries(source: ContractSource): List<io.ralraro.core.utilities.ContractSourceEntry> {
    return source.testContracts.filter { it.path.isContractFile() }
}

private fun stubContractEntries(source: ContractSource): List<io.ralraro.core.utilities.ContractSourceEntry> {
    return source.stubContracts.filter { it.path.isContractFile() }
}
