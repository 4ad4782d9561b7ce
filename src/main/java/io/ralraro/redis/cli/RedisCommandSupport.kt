/*
 * The Redis side of the plug-in interfaces: the name the Redis mock runs under, and which contract paths are Redis
 * mock files (JSON files named *.redis.json).
 */
package io.ralraro.redis.cli

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.ContractPathSelector
import java.nio.file.FileSystems
import java.nio.file.Path

interface RedisCommandSupport : ContractPathSelector {
    override val commandName: String
        get() = "Redis"

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean = isRedisMockFile(data.path)

    // The Redis mock files among the paths that match one of the glob patterns (any, when there are none).
    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> = paths.filter { path ->
        isRedisMockFile(path) && (patterns.isEmpty() || patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) })
    }

    companion object {
        fun isRedisMockFile(path: String): Boolean = path.endsWith(".redis.json")
    }
}
