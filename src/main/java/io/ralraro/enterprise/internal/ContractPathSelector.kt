/*
 * Selects contract paths by pattern for a named picocli command; implementers supply the per-path
 * matching and list filtering.
 */
package io.ralraro.enterprise.internal

import io.ralraro.core.utilities.ContractPathData
import picocli.CommandLine

// A plug-in's picocli command and the name it is announced under.
interface NamedCommand {
    fun createCommandLine(): CommandLine
    val commandName: String
}

interface ContractPathSelector : NamedCommand {
    fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean
    fun filterPaths(paths: List<String>, patterns: List<String>): List<String>

    fun anyMatches(paths: List<ContractPathData>, strict: Boolean): Boolean {
        // An empty list gives false without calling matches. Otherwise any stops at the first
        // match.
        if (paths.isEmpty()) {
            return false
        }

        return paths.any { matches(it, strict) }
    }
}
