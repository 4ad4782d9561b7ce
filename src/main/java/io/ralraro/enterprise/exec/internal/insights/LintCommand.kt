/*
 * Implements a picocli lint command that loads a linter config, lints each selected API
 * description file in parallel, and reports the outcome. call validates the reporting options,
 * finds the git root and builds a LinterContext from the resolved config. It then lints every
 * target through lintAll, which times each one into a TargetLintResult. Each result becomes a
 * per-target SARIF file and rendered output, followed by a standalone HTML report, a combined
 * SARIF report and SARIF reports sent through ReportTracker. The exit code is 0 when there are no
 * errors, 1 when any error is found, and 2 for no input or an IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.core.git.SystemGit
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.a.b.ConfigResolver
import io.ralraro.linter.internal.engine.OpenApiLinter
import io.ralraro.linter.internal.report.SarifReportWriter
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.output.LintReportFormatter
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.ReportTracker
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptions
import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.Spec
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable

/**
 * GitReportDefaultValueProvider supplies defaults for options left off the command line, and
 * RulesCatalogCommand is registered as a subcommand that picocli runs instead of call.
 */
@Command(
    name = "lint",
    subcommands = [RulesCatalogCommand::class],
    mixinStandardHelpOptions = true,
    description = [
        "Lint one or more API description files and report rules that are violated.",
        "Use 'get-rules' as the target to print a catalog of available rules instead of linting APIs."
    ],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class LintCommand(
    @field:ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    val reportOptions: InsightsReportOptions = InsightsReportOptions()
) : Callable<Int> {
    /**
     * Injected by picocli before call runs; call reads its out and err writers, and a lateinit
     * read before injection would throw.
     */
    @Spec
    lateinit var commandSpec: CommandSpec

    @Parameters(
        arity = "0..*",
        description = [
            "API description files to lint.",
            "Examples: openapi.yaml, specs/petstore.yaml"
        ]
    )
    /**
     * Zero or more positional paths; if FileSelector still yields nothing, call returns 2.
     */
    var files: List<String> = emptyList()

    @Option(
        names = ["--config"],
        description = [
            "Path to the linter config file to use.",
            "If not provided, the command looks for ralraro-linter.yaml or ralraro-linter.yml in the current directory.",
            "When --config-repo-url is used and --config is omitted, the command looks for ralraro-linter.yaml at the root of the fetched config repo."
        ]
    )
    /**
     * Passed to ConfigResolver.resolve together with configRepoUrl and the working directory.
     */
    var configPath: String? = null

    @Option(
        names = ["--config-repo-url"],
        description = [
            "Git URL of a central linter config repo.",
            "When this is provided, --config is interpreted as a path inside the fetched repo.",
            "If --config is omitted, the command looks for ralraro-linter.yaml at the root of the fetched repo."
        ]
    )
    /**
     * A non-null value also sets the config origin to CENTRAL_REPOSITORY instead of LOCAL.
     */
    var configRepoUrl: String? = null

    @Option(
        names = ["--profile"],
        description = [
            "Select the profile to use from the config file.",
            "If the config defines exactly one profile, that profile is selected automatically."
        ]
    )
    var profile: String? = null

    @Option(
        names = ["--time"],
        description = [
            "Print how long linting took.",
            "This reports elapsed time per target and the total run time."
        ]
    )
    /**
     * Timings go to standard error, so standard output carries only rendered reports.
     */
    var printTime: Boolean = false

    override fun call(): Int {
        val line = commandSpec.commandLine()

        return try {
            // Runs inside the try, so an IllegalArgumentException it throws also becomes exit code
            // 2.
            reportOptions.validate()
            // Taken after validation, so the total under --time covers git lookup, config loading,
            // linting, report writing and sending.
            val startNanos = System.nanoTime()
            // Path.of("") made absolute is the process's current directory, against which the
            // target paths are resolved in collectSourceRefs.
            val workingDirectory = Path.of("").toAbsolutePath()
            val gitRoot = resolveGitRoot(workingDirectory)
            val context = ConfigLoader.load(
                ConfigResolver.resolve(workingDirectory, configPath, configRepoUrl),
                profile,
                workingDirectory,
                if (configRepoUrl == null) ConfigOrigin.LOCAL else ConfigOrigin.CENTRAL_REPOSITORY
            )
            val specFiles = FileSelector.select(files, context.configPath)

            // An empty selection is reported before any linting or report writing and returns 2,
            // not 1.
            if (specFiles.isEmpty()) {
                line.err.println("No API description files were provided. Pass one or more spec file paths as command arguments.")
                return 2
            }

            // Results keep selection order because the parallel stream preserves encounter order,
            // so the per-target output below follows the arguments.
            val problemsBySpec = lintAll(specFiles, context)
            var totalErrors = 0
            var totalWarnings = 0
            var totalIgnored = 0
            // One writer serves all targets and gets the same gitRoot that sendReports later uses
            // as the project root.
            val reportWriter = SarifReportWriter(
                OutputFormat.sarif,
                VersionInfo.version,
                gitRoot
            )
            // Totals are summed across targets; for example, targets with 2 and 3 errors give
            // totalErrors 5.
            problemsBySpec.forEach { specResult ->
                val report = reportWriter.writeReport(
                    specResult.result,
                    specResult.target,
                    context
                )
                line.err.println("Lint report for ${specResult.target} generated at $report")
                line.out.println(reportWriter.renderReport(specResult.target, specResult.result))
                if (printTime) {
                    line.err.println("Linted ${specResult.target} in ${DurationFormatter.formatDuration(specResult.elapsedMillis)}")
                }
                totalErrors += specResult.result.totals.errors
                totalWarnings += specResult.result.totals.warnings
                totalIgnored += specResult.result.totals.ignored
            }

            // The HTML report and the combined SARIF report receive the same target-to-result
            // pairs in the same order.
            val standaloneHtmlReport = reportWriter.writeHtml(problemsBySpec.map { it.target to it.result }, context)
            line.err.println("Lint HTML report generated at $standaloneHtmlReport")

            val combinedSarifReport = reportWriter.writeCombinedSarif(problemsBySpec.map { it.target to it.result }, context)
            line.err.println("Combined lint SARIF report generated at $combinedSarifReport")

            // Runs after all local reports are written, so those files exist even if sending
            // throws.
            sendReports(problemsBySpec, workingDirectory, gitRoot, reportOptions)

            // With a single target no summary line is printed.
            if (specFiles.size > 1) {
                line.err.println(reportWriter.summarize(totalErrors, totalWarnings, totalIgnored))
            }
            if (printTime) {
                val totalElapsedMillis = DurationFormatter.nanosToMillis(System.nanoTime() - startNanos)
                line.err.println("Total lint time: ${DurationFormatter.formatDuration(totalElapsedMillis)}")
            }

            // Warnings and ignored problems never change the exit code; only errors make it 1.
            if (totalErrors > 0) 1 else 0
        } catch (e: IllegalArgumentException) {
            line.err.println(e.message ?: "Invalid config.")
            2
        }
    }

    /**
     * Runs lintTarget on the common fork-join pool, and all concurrent calls share the same
     * context.
     */
    private fun lintAll(targets: List<String>, context: LinterContext): List<TargetLintResult> =
        targets.parallelStream().map { lintTarget(context, it) }.toList()

    /**
     * Builds one SARIF report per target, each with the source texts from collectSourceRefs. It
     * sends them all at once as LINTER raw reports with the given options and a default
     * ReportConfig.
     */
    private fun sendReports(results: List<TargetLintResult>, workingDirectory: Path, gitRoot: Path, reportOptions: InsightsReportOptions) {
        val reports = results.map {
            LintReportFormatter.buildSarifReport(
                it.result,
                LintReportFormatter.FormatOptions(cwd = gitRoot, sourceContents = collectSourceRefs(it, workingDirectory))
            )
        }.toTypedArray()

        ReportTracker.getInstance().send(reports, RawReportType.LINTER, reportOptions, ReportConfig())
    }

    // Maps every source referenced by the target's problems to its text; unreadable or missing files are skipped.
    private fun collectSourceRefs(result: TargetLintResult, workingDirectory: Path): Map<String, String> {
        // The linked set keeps insertion order and drops duplicates, so a file cited by many
        // problems is read once. The target comes first, resolved and normalized; for example,
        // specs/../api.yaml becomes api.yaml under the working directory.
        return linkedSetOf<String>().apply {
            add(workingDirectory.resolve(result.target).normalize().toString())
            result.result.problems.forEach { problem ->
                problem.location.forEach { displayedLocation -> add(displayedLocation.source.absoluteRef) }
                // from is optional; when present, its source is included too.
                problem.from?.let { add(it.source.absoluteRef) }
            }
        }.mapNotNull { ref ->
            runCatching { Path.of(ref).takeIf { Files.isRegularFile(it) }?.let { ref to Files.readString(it) } }.getOrNull()
        }.toMap()
    }

    // Falls back to the working directory when it is not inside a git repository.
    private fun resolveGitRoot(workingDirectory: Path): Path = runCatching {
        // Any exception from SystemGit falls through to getOrElse and yields the normalized
        // working directory.
        val root = SystemGit(workingDirectory.toString()).takeIf { it.workingDirectoryIsGitRepo() }
            ?.gitRoot()
            ?.let(Path::of)
        root ?: workingDirectory.normalize()
    }.getOrElse { workingDirectory.normalize() }

    private fun lintTarget(context: LinterContext, target: String): TargetLintResult {
        // Times only this target's lint call, so report writing is excluded from elapsedMillis.
        val targetStartNanos = System.nanoTime()
        val result = OpenApiLinter.lint(target, context)
        val elapsedMillis = DurationFormatter.nanosToMillis(System.nanoTime() - targetStartNanos)
        return TargetLintResult(target, result, elapsedMillis)
    }

    /**
     * Pairs a target with its LintResult and elapsed time so that call can report and total them
     * after the parallel run.
     */
    private data class TargetLintResult(
        val target: String,
        val result: LintResult,
        val elapsedMillis: Long
    )
}
