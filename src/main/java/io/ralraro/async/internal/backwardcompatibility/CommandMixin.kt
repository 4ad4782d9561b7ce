/*
 * The AsyncAPI side of the plug-in interfaces, shared by the async mock, test, validate and
 * backward-compatibility plug-ins: the name they run under and which contract paths are AsyncAPI
 * documents.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.ContractPathSelector
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

interface CommandMixin : ContractPathSelector {
    override val commandName: String
        get() = "AsyncAPI"

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean =
        AsyncSpecification.isAsyncSpec(File(data.path), strict = false)

    // The AsyncAPI documents among the paths that match one of the glob patterns (any, when there are none).
    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> = paths.filter { path ->
        AsyncSpecification.isAsyncSpec(File(path), strict = false) &&
            (patterns.isEmpty() || patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) })
    }

    fun isValidContractPath(specification: ContractPathData, isPositional: Boolean): Boolean = matches(specification, isPositional)

    // The contract paths first, then the other arguments.
    fun resolveArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> = positionalArguments + otherArguments
}
