/*
 * The GraphQL side of the plug-in interfaces, shared by the GraphQL test, mock, validate and backward-compatibility
 * plug-ins: the name they run under, and which contract paths are GraphQL specifications.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.ContractPathSelector
import io.ralraro.graphql.internal.GraphQLContractFiles
import java.nio.file.FileSystems
import java.nio.file.Path

interface CommandRunnerDefaults : ContractPathSelector {
    override val commandName: String
        get() = PROTOCOL_NAME

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean =
        GraphQLContractFiles.isGraphQLSpecPath(data.path)

    // The GraphQL specifications among the paths that match one of the glob patterns (any, when there are none).
    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> = paths.filter { path ->
        GraphQLContractFiles.isGraphQLSpecPath(path) &&
            (patterns.isEmpty() || patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) })
    }
}
