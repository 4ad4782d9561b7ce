/*
 * What the Arazzo test, mock and validate entries share when they plug into the host tool: they are
 * announced as "Arazzo" and take the contract paths that are Arazzo specifications, optionally
 * narrowed by glob patterns.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.ContractPathSelector
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

interface ArazzoCommandBase : ContractPathSelector {
    override val commandName: String get() = "Arazzo"

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean = isArazzoSpecFile(File(data.path))

    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> = paths.filter { path ->
        isArazzoSpecFile(File(path)) && (patterns.isEmpty() || patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) })
    }
}
