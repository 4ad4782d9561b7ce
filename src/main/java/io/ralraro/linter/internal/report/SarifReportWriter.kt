/*
 * Writes and renders the reports of a lint run under <project>/build/reports/ralraro/lint/openapi:
 * one SARIF file per target, a standalone HTML report and a combined SARIF report with one run per
 * target. Paths in the reports are relative to the project root, and each report embeds the text of
 * the files its problems point into.
 */
package io.ralraro.linter.internal.report

import io.github.detekt.sarif4k.SarifSchema210
import io.github.detekt.sarif4k.SarifSerializer
import io.github.detekt.sarif4k.Version
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.html.HtmlReportRenderer
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.output.LintReportFormatter
import io.ralraro.reporter.RawReportType
import java.nio.file.Files
import java.nio.file.Path

class SarifReportWriter(
    private val format: OutputFormat,
    private val version: String,
    private val projectRoot: Path,
) {
    fun writeReport(result: LintResult, target: String, context: LinterContext): Path =
        write(context, reportName(target), LintReportFormatter.toSarifJson(result, options(target, result)))

    fun renderReport(target: String, result: LintResult): String =
        LintReportFormatter.formatReport(result, format, options(target, result))

    fun writeHtml(results: List<Pair<String, LintResult>>, context: LinterContext): Path =
        write(context, "lint-report.html", HtmlReportRenderer.render(results.map(::sarif), RawReportType.LINTER))

    fun writeCombinedSarif(results: List<Pair<String, LintResult>>, context: LinterContext): Path =
        write(
            context, "lint-report.sarif",
            SarifSerializer.toJson(
                SarifSchema210(
                    schema = "https://json.schemastore.org/sarif-2.1.0.json",
                    version = Version.The210,
                    runs = results.map(::sarif).flatMap { it.runs },
                )
            ),
        )

    fun summarize(errors: Int, warnings: Int, ignored: Int): String =
        "Lint summary: $errors error(s), $warnings warning(s), $ignored ignored."

    private fun sarif(entry: Pair<String, LintResult>): SarifSchema210 =
        LintReportFormatter.buildSarifReport(entry.second, options(entry.first, entry.second))

    private fun options(target: String, result: LintResult) =
        LintReportFormatter.FormatOptions(version = version, cwd = projectRoot, sourceContents = sources(target, result))

    // The target and every file a problem points into, read once each; unreadable files are left out.
    private fun sources(target: String, result: LintResult): Map<String, String> =
        (listOf(Path.of(target).toAbsolutePath().normalize().toString()) +
            result.problems.flatMap { problem -> problem.location + listOfNotNull(problem.from) }.map { it.source.absoluteRef })
            .distinct()
            .mapNotNull { ref -> runCatching { ref to Files.readString(Path.of(ref)) }.getOrNull() }
            .toMap()

    // specs/../api/pet.yaml gives api_pet.yaml.sarif.
    private fun reportName(target: String): String =
        Path.of(target).normalize().joinToString("_") { it.toString() }.replace("..", "parent") + ".sarif"

    private fun write(context: LinterContext, name: String, text: String): Path {
        val directory = context.projectDirectory.resolve("build/reports/ralraro/lint/openapi").normalize()
        Files.createDirectories(directory)
        return Files.writeString(directory.resolve(name), text)
    }
}
