/*
 * Renders SARIF logs as one standalone HTML page: per run, the files it covers and a table of its
 * results (rule, level, message, file and line), suppressed results marked as ignored.
 */
package io.ralraro.linter.internal.html

import io.github.detekt.sarif4k.SarifSchema210
import io.ralraro.reporter.RawReportType

object HtmlReportRenderer {
    fun render(reports: List<SarifSchema210>, type: RawReportType): String {
        // Lower-cases the whole type name and then capitalizes its first letter, so a type named
        // LINT would give "Lint report".
        val title = "${type.name.lowercase().replaceFirstChar(Char::uppercase)} report"
        // Runs of all logs are merged into one list, so the count printed below is the number of
        // runs, not of logs.
        val runs = reports.flatMap { it.runs }
        val body = runs.joinToString("\n") { run ->
            val files = run.artifacts.orEmpty().mapNotNull { it.location?.uri }.joinToString(", ")
            val rows = run.results.orEmpty().joinToString("\n") { result ->
                val region = result.locations?.firstOrNull()?.physicalLocation
                // Joins the file URI and start line with a colon, for example spec.yaml:12; a
                // missing part is dropped, leaving only the other one or an empty cell.
                val place = listOfNotNull(region?.artifactLocation?.uri, region?.region?.startLine?.toString()).joinToString(":")
                // Any suppression replaces the SARIF level with "ignored", and the level word is
                // also the row's CSS class, so the red text styled for Error never reaches ignored
                // rows.
                val level = if (result.suppressions.isNullOrEmpty()) result.level?.name.orEmpty() else "ignored"
                "<tr class=\"${escape(level)}\"><td>${escape(result.ruleID.orEmpty())}</td><td>${escape(level)}</td>" +
                    "<td>${escape(result.message.text.orEmpty())}</td><td>${escape(place)}</td></tr>"
            }
            "<section><h2>${escape(files.ifEmpty { "Run" })}</h2>\n" +
                (if (rows.isEmpty()) "<p>No problems found.</p>" else "<table><tr><th>Rule</th><th>Level</th><th>Message</th><th>Location</th></tr>\n$rows</table>") +
                "</section>"
        }
        // The title is built from the type name and is inserted without escaping, while every
        // value taken from the logs goes through escape.
        return """<!DOCTYPE html>
<html lang="en"><head><meta charset="utf-8"><title>$title</title>
<style>body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px;text-align:left}.Error td{color:#b00}</style>
</head><body><h1>$title</h1>
<p>${runs.size} document(s), ${runs.sumOf { it.results.orEmpty().size }} result(s).</p>
$body
</body></html>
"""
    }

    /**
     * The ampersand is replaced first; replacing it later would turn the entities already written
     * into text such as &amp;lt;.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
