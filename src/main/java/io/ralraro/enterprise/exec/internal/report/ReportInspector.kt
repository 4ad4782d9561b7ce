/*
 * Reads the CTRF reports a test or mock run left under a report directory (the paths ReportArtifacts
 * finds) into an McpReportInventory for one role: per report an artifact with its counts and the
 * operations it exercised, one summary per specification with its failed tests, and a diagnostic for
 * a report that is missing or cannot be read.
 */
package io.ralraro.enterprise.exec.internal.report

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.exec.mcp.dto.TestOperationEvidence
import java.nio.file.Files
import java.nio.file.Path

object ReportInspector {
    private val mapper = ObjectMapper()

    fun inventory(reportDir: Path, mode: String, role: String): McpReportInventory {
        val inspections = ReportArtifacts(mode, reportDir).findExistingReports().map { inspect(it, role) }
        return McpReportInventory(
            inspections.mapNotNull { it.artifact },
            inspections.flatMap { it.summaries },
            inspections.flatMap { it.diagnostics },
            inspections.sumOf { it.executedTests },
            inspections.sumOf { it.failedTests },
            inspections.sumOf { it.skippedTests },
            role,
        )
    }

    fun inspect(files: McpReportFiles, role: String): McpReportInspection {
        if (!Files.isRegularFile(files.ctrf)) {
            return McpReportInspection(diagnostics = listOf("The ${files.protocol} CTRF report ${files.ctrf} is missing."))
        }
        val results = runCatching { mapper.readTree(files.ctrf.toFile()).path("results") }.getOrElse {
            return McpReportInspection(diagnostics = listOf("The ${files.protocol} CTRF report ${files.ctrf} cannot be read: ${it.message}"))
        }
        val tests = results.path("tests").toList()
        fun count(status: String) = tests.count { it.path("status").asText() == status }
        val (passed, failed, skipped) = Triple(count("passed"), count("failed"), count("skipped"))
        val bySpecification = tests.groupBy { it.path("filePath").asText() }
        val summaries = bySpecification.map { (specification, specTests) ->
            val failedTests = specTests.filter { it.path("status").asText() == "failed" }
            TestSummary(
                specification, files.ctrf.toString(), specTests.size, specTests.count { it.path("status").asText() == "passed" }, failedTests.size,
                failedTests.map { FailedTest(it.path("name").asText(), it.text("message")) },
            )
        }
        val artifact = McpReportArtifact(
            role, files.protocol, files.ctrf.toString(), files.html.toString(), bySpecification.keys.toList(),
            tests = tests.size, passed = passed, failed = failed, skipped = skipped,
            operations = tests.map { TestOperationEvidence(it.path("name").asText(), it.path("status").asText()) },
        )
        return McpReportInspection(artifact, summaries, emptyList(), tests.size - skipped, failed, skipped)
    }

    private fun JsonNode.text(field: String): String = path(field).takeIf { it.isTextual }?.asText().orEmpty()
}
