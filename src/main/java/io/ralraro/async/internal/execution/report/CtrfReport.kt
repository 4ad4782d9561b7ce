/*
 * CTRF reports of async runs. ReportBuilder gathers the records of a run and the channels it used;
 * ReportWriter writes them as ctrf/ctrf-report.json in the given folder (where ReportArtifacts finds
 * them), with the run's summary, its times and the repository and branch of the report options.
 */
package io.ralraro.async.internal.execution.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.internal.runner.CtrfTestRecord
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Files
import java.nio.file.Path

data class CtrfReport(val records: List<CtrfTestRecord>, val extra: Map<String, Any?>)

/**
 * Records are kept in the order addRecord receives them.
 */
class ReportBuilder(private val config: RalraroConfig) {
    private val records = mutableListOf<CtrfTestRecord>()
    private var channels: List<String> = emptyList()

    fun setChannels(channels: List<String>) = apply { this.channels = channels }
    fun addRecord(record: CtrfTestRecord) = apply { records += record }
    /**
     * toList copies the records, so records added later do not change a report already built.
     */
    fun build(): CtrfReport = CtrfReport(records.toList(), mapOf("channels" to channels))
}

object ReportWriter {
    fun write(outputPath: Path, report: CtrfReport, startTime: Long, endTime: Long, options: InsightsReportOptions): Path {
        // Each record becomes one CTRF test entry. The status is "passed" only when the result is
        // Result.Success; every other result counts as "failed", and only a Result.Failure gives a
        // message.
        val tests = report.records.map { record ->
            val result = record.result()
            mapOf(
                "name" to record.name,
                "status" to if (result is Result.Success) "passed" else "failed",
                "duration" to record.duration,
                "type" to record.testType,
                "filePath" to record.specification,
                "message" to (result as? Result.Failure)?.reportString(),
                "extra" to mapOf("exampleId" to record.exampleId(), "channel" to record.exchangeResult.message().topic),
            )
        }
        // Failed is the total minus the passed entries; for example, 5 tests with 3 passed give 2
        // failed. Pending, skipped and other are always 0.
        val passed = tests.count { it["status"] == "passed" }
        val document = mapOf(
            "results" to mapOf(
                "tool" to mapOf("name" to "ralraro-async"),
                "summary" to mapOf(
                    "tests" to tests.size, "passed" to passed, "failed" to tests.size - passed,
                    "pending" to 0, "skipped" to 0, "other" to 0, "start" to startTime, "stop" to endTime,
                ),
                "tests" to tests,
                "environment" to mapOf("repositoryName" to options.repoName, "repositoryUrl" to options.repoUrl, "branchName" to options.branchName),
                "extra" to report.extra,
            ),
        )
        // Creating the ctrf folder and any missing parents first lets the write succeed under an
        // output path that does not exist yet. An existing report file there is overwritten.
        Files.createDirectories(outputPath.resolve("ctrf"))
        // Returns the path of the written file.
        return outputPath.resolve("ctrf").resolve("ctrf-report.json").also {
            ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(it.toFile(), document)
        }
    }
}
