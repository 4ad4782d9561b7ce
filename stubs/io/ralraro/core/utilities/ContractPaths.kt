/* Stand-in for the outside library io.ralraro.core.utilities (contract paths): written from this project's callers, called
 * members only. Where the specifications listed in a config file are on disk: a filesystem source's folder, or a git
 * source's clone under the working directory. */
package io.ralraro.core.utilities

import io.ralraro.core.config.v3.RalraroConfigV3Impl
import io.ralraro.core.git.SystemGit
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * One specification: [absolutePath] locates it; [path] is how it is named (by default the same); [specificationPath] is
 * the path written in the config, relative to [baseDir].
 */
data class ContractPathData(
    val baseDir: String,
    val absolutePath: String,
    val path: String = absolutePath,
    val relativeContractPath: String? = null,
    val provider: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val specificationPath: String? = null,
    val port: Int? = null,
    val supportingInterface: Boolean = false,
)

/** A specification listed in the config, with the path written there. */
data class ContractSourceEntry(val path: String, val supportingInterface: Boolean = false, val port: Int? = null)

/** A folder ([directory]) or git repository the config takes specifications from, for tests and for stubs. */
data class ContractSource(
    val directory: String? = null,
    val gitRepositoryURL: String? = null,
    val branch: String? = null,
    val testContracts: List<ContractSourceEntry> = emptyList(),
    val stubContracts: List<ContractSourceEntry> = emptyList(),
)

/** Where a git source is cloned. */
fun gitCloneDirectory(workingDirectory: String, url: String): File =
    File(workingDirectory, "repos/" + url.trimEnd('/').substringAfterLast('/').removeSuffix(".git"))

/**
 * The specifications that [contractSelector] picks from each source of the config at [configFilePath] (none when the
 * file is absent). Git sources are cloned or updated under [workingDirectory]; with [matchBranch] (by default the
 * config's setting) the branch of the current project is used when the repository has it.
 */
fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    matchBranch: Boolean? = null,
    contractSelector: (ContractSource) -> List<ContractSourceEntry>,
): List<ContractPathData> {
    val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
    val sources = (config as? RalraroConfigV3Impl)?.contractSources().orEmpty()
    return sources.flatMap { source ->
        val entries = contractSelector(source)
        if (entries.isEmpty()) return@flatMap emptyList()
        val url = source.gitRepositoryURL
        val (baseDir, branch) = if (url == null) File(source.directory!!) to null
        else checkout(source, url, workingDirectory, matchBranch ?: config.matchBranchEnabled)
        entries.map { entry ->
            ContractPathData(
                baseDir.path, baseDir.resolve(entry.path).canonicalPath, provider = if (url == null) "filesystem" else "git",
                repository = url, branch = branch, specificationPath = entry.path, port = entry.port,
                supportingInterface = entry.supportingInterface,
            )
        }
    }
}

private fun checkout(source: ContractSource, url: String, workingDirectory: String, matchBranch: Boolean): Pair<File, String?> {
    val directory = gitCloneDirectory(workingDirectory, url)
    val fresh = !File(directory, ".git").exists()
    if (fresh) {
        directory.parentFile.mkdirs()
        SystemGit(directory.parent).run("clone", "-q", url, directory.name)
    }
    val git = SystemGit(directory.path)
    if (!fresh) git.run("fetch", "-q", "origin")
    val projectBranch = if (matchBranch) SystemGit(".").currentBranch() else null
    val branch = projectBranch?.takeIf { git.hasRemoteBranch(it) } ?: source.branch
    when {
        branch != null -> git.run("checkout", "-q", "-B", branch, "origin/$branch")
        !fresh -> git.run("pull", "-q", "--ff-only")
    }
    return directory to branch
}

/** The stub specifications of the config at [configFilePath]. */
fun contractStubPaths(configFilePath: String): List<ContractPathData> =
    contractFilePathsFrom(configFilePath, ".ralraro") { it.stubContracts }

/** The contracts that run on their own; fails when every one of [paths] only supports others. */
fun runnableContractsOrThrowIfAllSupporting(paths: List<ContractPathData>, specType: SpecType): List<ContractPathData> {
    if (paths.isNotEmpty() && paths.all { it.supportingInterface }) {
        throw ContractException(
            "No runnable ${specType.value} contracts were found: every configured test contract has supportingInterface set to true." +
                paths.joinToString("") { "\n  - ${it.path}" }
        )
    }
    return paths.filterNot { it.supportingInterface }
}

fun exitIfAnyDoNotExist(message: String, paths: List<String>) {
    val missing = paths.filterNot { File(it).exists() }
    if (missing.isNotEmpty()) exitWithMessage("$message: ${missing.joinToString(", ")}")
}

/** The address a listener on [host] and [port] is reached at from this machine. */
fun consolePrintableURL(host: String, port: Int): String {
    val printable = if (host == "0.0.0.0" || host == "::") "localhost" else if (':' in host) "[$host]" else host
    return "http://$printable:$port"
}

object Utilities {
    fun exceptionCauseMessage(t: Throwable): String = io.ralraro.core.utilities.exceptionCauseMessage(t)

    fun exitWithMessage(message: String): Nothing = io.ralraro.core.utilities.exitWithMessage(message)

    fun contractFilePathsFrom(
        configFilePath: String,
        workingDirectory: String,
        matchBranch: Boolean? = null,
        contractSelector: (ContractSource) -> List<ContractSourceEntry>,
    ): List<ContractPathData> =
        io.ralraro.core.utilities.contractFilePathsFrom(configFilePath, workingDirectory, matchBranch, contractSelector)

    fun runnableContractsOrThrowIfAllSupporting(paths: List<ContractPathData>, specType: SpecType): List<ContractPathData> =
        io.ralraro.core.utilities.runnableContractsOrThrowIfAllSupporting(paths, specType)
}
