/*
 * Implements the get-rules subcommand, which writes a catalog of linter rules as an HTML or JSON
 * file. call fills unset options from the parent LintCommand, then locates and loads the config
 * and applies its rule settings. writeReport then renders the catalog into the project's build
 * report directory. Progress and errors go to standard error. The exit code is 0 on success and 2
 * when config handling raises IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.a.b.ConfigResolver
import io.ralraro.linter.internal.report.catalog.RulesCatalogRenderer
import io.ralraro.linter.internal.rules.applyRuleSettings
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "get-rules",
    mixinStandardHelpOptions = true,
    description = ["Print a catalog of available rules."],
)
class RulesCatalogCommand : Callable<Int> {
    /**
     * Injected by picocli; gives access to the command line, its error stream and the parse
     * result.
     */
    @CommandLine.Spec
    lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(
        names = ["--config"],
        description = ["Path to the linter config file to use."],
    )
    var configPath: String? = null

    @CommandLine.Option(
        names = ["--config-repo-url"],
        description = ["Git URL of a central linter config repo."],
    )
    var configRepoUrl: String? = null

    @CommandLine.Option(
        names = ["--profile"],
        description = ["Select the profile to use from the config file."],
    )
    var profile: String? = null

    @CommandLine.Option(
        names = ["--format"],
        description = ["Output format for the rule catalog (html or json)."],
        defaultValue = "html",
    )
    var format: String = "html"

    @CommandLine.Option(
        names = ["--time"],
        description = ["Print how long generating the catalog took."],
    )
    var printTime: Boolean = false

    @CommandLine.ParentCommand
    lateinit var parentCommand: LintCommand

    override fun call(): Int {
        return try {
            val startedAt = System.nanoTime()
            // The JVM's current working directory, used both to resolve the config path and as the
            // loader's working directory.
            val workingDirectory = Path.of("").toAbsolutePath()
            val resolvedConfigRepoUrl = configRepoUrl ?: parentCommand.configRepoUrl
            val resolvedConfigPath =
                ConfigResolver.resolveConfigPath(
                    workingDirectory = workingDirectory,
                    configPathOption = configPath ?: parentCommand.configPath,
                    configRepoUrl = resolvedConfigRepoUrl,
                )
            val resolvedContext =
                ConfigLoader.load(
                    configPath = resolvedConfigPath,
                    profileName = profile ?: parentCommand.profile,
                    workingDirectory = workingDirectory,
                    configOrigin = if (resolvedConfigRepoUrl == null) ConfigOrigin.LOCAL else ConfigOrigin.CENTRAL_REPOSITORY,
                )
            applyRuleSettings(resolvedContext.ruleSettings)
            val reportPath = writeReport(resolvedContext)
            commandSpec.commandLine().err.println("Generated rules catalog at $reportPath")
            if (printTime) {
                val durationMillis = DurationFormatter.nanosToMillis(System.nanoTime() - startedAt)
                commandSpec.commandLine().err.println("Generated rules catalog in ${DurationFormatter.formatDuration(durationMillis)}")
            }
            0
        } catch (exception: IllegalArgumentException) {
            commandSpec.commandLine().err.println(exception.message ?: "Invalid config.")
            2
        }
    }

    private fun writeReport(context: LinterContext): Path {
        // Lowercased, so --format=JSON selects json.
        val requestedFormat = format.lowercase()
        // The format option only takes effect when given explicitly on the command line.
        val effectiveFormat =
            if (
                commandSpec.commandLine().parseResult.hasMatchedOption("--format")
            ) {
                requestedFormat
            } else {
                "html"
            }
        // For project directory /p this yields /p/build/reports/ralraro/lint/openapi.
        val outputDirectory =
            context
                .projectDirectory
                .resolve("build/reports/ralraro/lint/openapi")
                .normalize()
        // Creates missing parents and does nothing if the directory already exists; it runs before
        // the format check, so an unsupported format still leaves the directory behind.
        Files.createDirectories(outputDirectory)
        // For example rules-report.json; the write below overwrites any existing file there.
        val reportPath = outputDirectory.resolve("rules-report.$effectiveFormat")
        val contents =
            when (effectiveFormat) {
                "html" -> RulesCatalogRenderer.renderHtml(context)
                "json" -> RulesCatalogRenderer.renderJson(context)
                else ->
                    throw CommandLine.ParameterException(
                        commandSpec.commandLine(),
                        "get-rules supports only --format=html or --format=json",
                    )
            }
        Files.writeString(reportPath, contents)
        return reportPath
    }
}
