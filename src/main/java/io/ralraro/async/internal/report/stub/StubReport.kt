/*
 * The report of an async mock: a CTRF record for every message it handled, with the specifications
 * it served, written when the mock stops.
 */
package io.ralraro.async.internal.report.stub

import io.ralraro.async.internal.execution.report.CtrfReport
import io.ralraro.async.internal.runner.CtrfTestRecord
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Path

/**
 * startTime is taken when the builder is made, so the report's duration runs from construction
 * until ReportWriter.write takes its end time.
 */
class StubReportBuilder(private val config: RalraroConfig) {
    private val startTime = System.currentTimeMillis()
    private var specifications: List<String> = emptyList()
    private var messages: List<CtrfTestRecord> = emptyList()

    /**
     * Specifications are stored as canonical file paths.
     */
    fun setSpecifications(specifications: List<AsyncSpecification>) = apply { this.specifications = specifications.map { it.file().canonicalPath } }
    /**
     * The list is copied while its own monitor is held, and the copy is what the report keeps, so
     * later additions to the list do not reach the built report.
     */
    fun setMessages(messages: List<CtrfTestRecord>) = apply { this.messages = synchronized(messages) { messages.toList() } }
    /**
     * The specification paths go into the report's extra data under the key "specifications".
     */
    fun build(): StubReport = StubReport(CtrfReport(messages, mapOf("specifications" to specifications)), startTime)
}

data class StubReport(val report: CtrfReport, val startTime: Long)

object ReportWriter {
    /**
     * The end time is read at the moment of writing.
     */
    fun write(dir: Path, report: StubReport, options: InsightsReportOptions): Path =
        io.ralraro.async.internal.execution.report.ReportWriter.write(dir, report.report, report.startTime, System.currentTimeMillis(), options)
}
