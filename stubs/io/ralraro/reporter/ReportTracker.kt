/* Stand-in for the outside library io.ralraro.reporter: written from this project's callers, called members only.
 * Hands SARIF reports of a command run to InsightsReportPublisher. Only when an insights endpoint is set and a
 * licence is found; otherwise nothing is sent. */
package io.ralraro.reporter

import io.github.detekt.sarif4k.SarifSchema210
import io.github.detekt.sarif4k.SarifSerializer
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.parsing.jacksonJsonMapper
import java.util.UUID

class ReportTracker private constructor() {
    fun send(reports: Array<SarifSchema210>, type: RawReportType, options: InsightsReportOptions, config: ReportConfig) {
        if (reports.isEmpty() || InsightsReportPublisher.endpoint() == null) return
        val license = try {
            LicenseResolver.license() as? LicenseV3
        } catch (e: Exception) {
            null
        }
        if (license == null) {
            System.err.println("Insights reports were not sent: no licence was found.")
            return
        }
        val mapper = jacksonJsonMapper()
        val node = mapper.createArrayNode().apply { reports.forEach { add(mapper.readTree(SarifSerializer.toJson(it))) } }
        val result = InsightsReportPublisher.sendRawReport(node, type, license, options, config, UUID.randomUUID().toString())
        if (result != RawReportSendResult.Sent) System.err.println("Insights reports were not sent: $result")
    }

    companion object {
        private val instance = ReportTracker()

        @JvmStatic
        fun getInstance(): ReportTracker = instance
    }
}
