/*
 * What the OpenAPI plug-ins of the test, mock and validate commands share: their name and which
 * contract paths they take, namely YAML or JSON files whose top level has an `openapi` or
 * `swagger` key. The mock plug-in also picks its contract paths out of its arguments.
 */
package io.ralraro.openapi.internal.application

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.enterprise.internal.ContractPathSelector
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

interface CommandSupport : ContractPathSelector {
    override val commandName: String get() = "openapi"

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean = isOpenApiFile(File(data.absolutePath))

    // Paths matching any of the glob patterns (all paths when none is given) that are OpenAPI files.
    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> {
        val matchers = patterns.map { FileSystems.getDefault().getPathMatcher("glob:$it") }
        return paths.filter { path -> (matchers.isEmpty() || matchers.any { it.matches(Path.of(path)) }) && isOpenApiFile(File(path)) }
    }

    companion object {
        fun isOpenApiFile(file: File): Boolean {
            if (!file.isFile || file.extension.lowercase() !in setOf("yaml", "yml", "json")) return false
            val root = runCatching { yamlMapper.readTree(file) }.getOrNull() ?: return false
            return root.has("openapi") || root.has("swagger")
        }
    }
}

interface MockCommandSupport : CommandSupport {
    // The positional arguments that are OpenAPI contracts come first, then the other arguments:
    // ["a.yaml", "notes.txt"] and ["--port", "9000"] give ["a.yaml", "--port", "9000"].
    fun filterPositionalArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> =
        positionalArguments.filter { CommandSupport.isOpenApiFile(File(it)) } + otherArguments
}
