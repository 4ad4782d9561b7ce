/*
 * Loads linter configuration from a local file or from a cached clone of a configuration
 * repository, then runs OpenAPI linting on a request's source text and renders the result as JSON
 * or SARIF. Every repository operation goes through ConfigRepoFetcher under a ".ralraro-linter"
 * folder inside the given working directory, so the methods that fetch, index and delete clones
 * all share one cache location. Callers first obtain a Config with loadConfig,
 * loadRepositoryConfig or refreshConfig, then pass it with a LintRequest to lint, lintForServer or
 * openapiLintResult. Each lint narrows the config to the request's profile before analysis.
 */
package io.ralraro.linter.api

import io.github.detekt.sarif4k.ArtifactLocation
import io.github.detekt.sarif4k.VersionControlDetails
import io.ralraro.linter.internal.config.context.ConfigInvocation
import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.a.b.ConfigRepoFetcher
import io.ralraro.linter.internal.a.b.FetchResult
import io.ralraro.linter.internal.a.b.NetworkBudget
import io.ralraro.linter.internal.engine.OpenApiLinter
import io.ralraro.linter.internal.openapi.SpecificationStatus
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.output.LintReportFormatter
import java.nio.file.Path

object RalraroLinter {
    /**
     * Default repository-access callback for the shorter loadRepositoryConfig overloads; it does
     * nothing.
     */
    private fun noOpRepositoryAccess() = Unit

    fun summarizeLintResult(result: LintResult): PerSpecLintOutcome =
        PerSpecLintOutcome(
            status = if (result.problems.any { it.severity == io.ralraro.linter.internal.model.LintSeverity.error && !it.ignored }) {
                LintResultStatus.FAILURE
            } else {
                LintResultStatus.SUCCESS
            },
            maturityLevelDisplayName = result.maturity?.level?.displayName,
        )

    /**
     * Builds a SARIF report whose sources map has a single entry, from the request's path to its
     * text.
     */
    fun sarifReport(request: LintRequest, result: LintResult): String =
        LintReportFormatter.toSarifJson(
            result,
            LintReportFormatter.FormatOptions(
                sourceContents = mapOf(request.sourcePath to request.source),
                // Version control details are only attached when the request names a repository.
                versionControlProvenance = request.repositoryUrl?.let { repositoryUrl ->
                    VersionControlDetails(
                        branch = request.repositoryBranch,
                        mappedTo = ArtifactLocation(uri = repositoryUrl),
                        repositoryURI = repositoryUrl,
                    )
                },
            ),
        )

    /**
     * The default working directory is the process's current directory, made absolute. The file is
     * parsed right away by ConfigLoader.load, so read errors surface here, not at lint time.
     */
    fun loadConfig(
        configPath: Path,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        configOrigin: ConfigOrigin = ConfigOrigin.LOCAL,
        invocation: ConfigInvocation = ConfigInvocation.CLI
    ): Config =
        Config(
            configFile = configPath,
            workingDirectory = workingDirectory,
            value = ConfigLoader.load(configPath),
            configOrigin = configOrigin,
            configInvocation = invocation,
        )

    /**
     * Fetches or updates the repository clone and returns only the config file's path. It does not
     * parse the file.
     */
    fun resolveConfigPath(
        configRepoUrl: String,
        repoRelativeConfigPath: String? = null,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null
    ): Path = prepareRepository(configRepoUrl, repoRelativeConfigPath, configRepoToken, workingDirectory, branch).configFile

    /**
     * The overloads chain from here to the next two, filling in no network budget and then the
     * no-op callback.
     */
    fun loadRepositoryConfig(
        configRepoUrl: String,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null
    ): ResolvedRepositoryConfig =
        loadRepositoryConfig(
            configRepoUrl = configRepoUrl,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
            branch = branch,
            networkBudget = null,
        )

    fun loadRepositoryConfig(
        configRepoUrl: String,
        configRepoToken: String?,
        workingDirectory: Path,
        branch: String?,
        networkBudget: NetworkBudget?
    ): ResolvedRepositoryConfig =
        loadRepositoryConfig(
            configRepoUrl = configRepoUrl,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
            branch = branch,
            networkBudget = networkBudget,
            onRepositoryAccess = ::noOpRepositoryAccess,
        )

    fun loadRepositoryConfig(
        configRepoUrl: String,
        configRepoToken: String?,
        workingDirectory: Path,
        branch: String?,
        networkBudget: NetworkBudget?,
        onRepositoryAccess: () -> Unit
    ): ResolvedRepositoryConfig {
        // Only the clone goes under the cache folder. The Config keeps the original working
        // directory.
        val serverWorkingDirectory = workingDirectory.resolve(".ralraro-linter")
        // A null configSpecPath leaves ConfigRepoFetcher.fetch to pick the config file. The caller's
        // callback is passed through unchanged.
        val result = ConfigRepoFetcher.fetch(
            repoUrl = configRepoUrl,
            configPath = null,
            cacheRoot = serverWorkingDirectory,
            token = configRepoToken,
            branch = branch,
            timeout = networkBudget,
            beforeRepoFetch = onRepositoryAccess
        )

        // The config is tagged as coming from the central repository and used by the lint server,
        // unlike loadConfig's local/CLI defaults.
        val config = loadConfig(
            configPath = result.configFile,
            workingDirectory = workingDirectory,
            configOrigin = ConfigOrigin.CENTRAL_REPOSITORY,
            invocation = ConfigInvocation.LINT_SERVER
        )
        // configSpecPath is the config file relative to the clone root. For example, clone
        // /w/.ralraro-linter/r with file /w/.ralraro-linter/r/conf/a.yaml gives "conf/a.yaml".
        return ResolvedRepositoryConfig(
            config = config,
            resolvedBranch = result.gitBranch,
            configRepositoryHeadCommitSha = result.headCommitSha,
            configSpecPath = result.repositoryDirectory.relativize(result.configFile).toString(),
        )
    }

    /**
     * Maps each (repository, branch) pair to the clone directories found for it in the shared
     * cache folder.
     */
    fun findCachedRepositoryBranches(
        branchesByRepository: Map<String, Set<String>>,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Map<Pair<String, String>, Set<Path>> =
        ConfigRepoFetcher.indexClones(
            branchesByRepo = branchesByRepository,
            cacheRoot = workingDirectory.resolve(".ralraro-linter"),
        )

    /**
     * Deletes exactly the directories given and returns ConfigRepoFetcher.deleteAll's Boolean.
     */
    fun deleteCachedRepositoryBranch(directories: Set<Path>): Boolean =
        ConfigRepoFetcher.deleteAll(directories)

    /**
     * Removes the cached clone for one repository and branch, resolving the same cache folder that
     * fetch uses.
     */
    fun deleteCachedRepositoryBranch(
        configRepoUrl: String,
        branch: String,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ) {
        ConfigRepoFetcher.removeCachedRepo(
            repoUrl = configRepoUrl,
            branch = branch,
            cacheRoot = workingDirectory.resolve(".ralraro-linter"),
        )
    }

    fun resolveRepositoryBranch(
        configRepoUrl: String,
        configRepoToken: String? = null,
        branch: String? = null,
    ): String =
        resolveRepositoryBranch(
            configRepoUrl = configRepoUrl,
            configRepoToken = configRepoToken,
            branch = branch,
            networkBudget = null,
        )

    /**
     * An explicit branch is returned as is, with no repository call. Only a null branch asks
     * ConfigRepoFetcher for the default branch, within the optional network budget.
     */
    fun resolveRepositoryBranch(
        configRepoUrl: String,
        configRepoToken: String?,
        branch: String?,
        networkBudget: NetworkBudget?,
    ): String =
        branch ?: ConfigRepoFetcher.resolveDefaultBranch(
            repoUrl = configRepoUrl,
            token = configRepoToken,
            timeout = networkBudget,
        )

    /**
     * Returns null when the fetch reports the clone is not stale, so callers can keep their
     * current Config. Otherwise it reloads with central-repository and lint-server tags.
     */
    fun refreshConfig(
        configRepoUrl: String,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null
    ): Config? {
        val result = prepareRepository(configRepoUrl, null, configRepoToken, workingDirectory, branch)
        return result.takeIf { it.isStale }?.let {
            loadConfig(
                configPath = it.configFile,
                workingDirectory = workingDirectory,
                configOrigin = ConfigOrigin.CENTRAL_REPOSITORY,
                invocation = ConfigInvocation.LINT_SERVER
            )
        }
    }

    /**
     * Unlike the fetch in loadRepositoryConfig, this leaves the access callback at
     * ConfigRepoFetcher's default.
     */
    private fun prepareRepository(
        configRepositoryUrl: String,
        configSpecPath: String?,
        configRepositoryToken: String?,
        workingDirectory: Path,
        repositoryBranch: String?,
        networkBudget: NetworkBudget? = null,
    ): FetchResult {
        val serverWorkingDirectory = workingDirectory.resolve(".ralraro-linter")

        return ConfigRepoFetcher.fetch(
            repoUrl = configRepositoryUrl,
            configPath = configSpecPath,
            cacheRoot = serverWorkingDirectory,
            token = configRepositoryToken,
            branch = repositoryBranch,
            timeout = networkBudget,
        )
    }

    /**
     * Produces the JSON report with no specPath set, using the plain lint path rather than
     * analyze.
     */
    fun lint(request: LintRequest, config: Config): String {
        return formatReport(
            request = request,
            result = openapiLintResult(request, config),
        )
    }

    fun lintForServer(request: LintRequest, config: Config): LintOutcome {
        // analyze also reports whether the spec could be linted at all, through a nullable status.
        val result = OpenApiLinter.analyze(
            content = request.source,
            path = request.sourcePath,
            config = config.forProfile(request.profile),
        )
        return when (result.status) {
            // A null status means the spec was usable. The report sets specPath to the request's
            // path and carries the raw result alongside.
            null -> {
                LintOutcome.Report(
                    report = formatReport(
                        request = request,
                        result = result.lintResult,
                        specPath = request.sourcePath,
                    ),
                    result = result.lintResult,
                )
            }
            // Invalid or unsupported specs yield an outcome with no report or result.
            SpecificationStatus.INVALID -> LintOutcome.InvalidSpecification
            SpecificationStatus.UNSUPPORTED -> LintOutcome.UnsupportedSpecification
        }
    }

    /**
     * Always formats as JSON. specPath stays null unless lintForServer supplies it.
     */
    private fun formatReport(
        request: LintRequest,
        result: LintResult,
        specPath: String? = null
    ): String = LintReportFormatter.formatReport(
        result,
        OutputFormat.json,
        LintReportFormatter.FormatOptions(
            specPath = specPath,
            sourceContents = mapOf(request.sourcePath to request.source),
        ),
    )

    /**
     * Returns the raw LintResult, which callers can pass to summarizeLintResult or sarifReport.
     */
    fun openapiLintResult(request: LintRequest, config: Config): LintResult {
        return OpenApiLinter.lint(
            content = request.source,
            path = request.sourcePath,
            config = config.forProfile(request.profile),
        )
    }
}
