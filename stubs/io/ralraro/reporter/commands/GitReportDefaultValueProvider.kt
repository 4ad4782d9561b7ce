/* Stand-in for the outside library io.ralraro.reporter (commands): written from this project's callers, called members only.
 * Picocli default values for the repository and branch options, read with the git CLI; none outside a git repository. */
package io.ralraro.reporter.commands

import picocli.CommandLine
import java.io.File
import java.util.concurrent.TimeUnit

class GitReportDefaultValueProvider : CommandLine.IDefaultValueProvider {
    private val defaults by lazy { gitDefaults(File(System.getProperty("user.dir"))) }

    override fun defaultValue(argSpec: CommandLine.Model.ArgSpec): String? =
        (argSpec as? CommandLine.Model.OptionSpec)?.let { defaults[it.longestName()] }

    companion object {
        // Defaults keyed by option name: https://host/org/repo.git or git@host:org/repo.git gives id org/repo, name repo.
        fun gitDefaults(dir: File): Map<String, String> {
            val root = git(dir, "rev-parse", "--show-toplevel") ?: return emptyMap()
            val url = git(dir, "config", "--get", "remote.origin.url")
            val path = url?.removeSuffix("/")?.removeSuffix(".git")
                ?.let { if ("://" in it) it.substringAfter("://").substringAfter('/') else it.substringAfter(':') }
                ?.trim('/')?.takeIf { it.isNotEmpty() }
            val name = path?.substringAfterLast('/') ?: File(root).name
            val branch = git(dir, "symbolic-ref", "--short", "HEAD")
            return listOfNotNull(
                "--repo-id" to (path ?: name), "--repo-name" to name,
                url?.let { "--repo-url" to it }, branch?.let { "--branch-name" to it }
            ).toMap()
        }

        private fun git(dir: File, vararg args: String): String? = try {
            val process = ProcessBuilder("git", *args).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText().trim()
            if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 && output.isNotEmpty()) output else null
        } catch (e: java.io.IOException) {
            null
        }
    }
}
