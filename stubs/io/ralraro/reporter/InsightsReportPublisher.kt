/* Stand-in for the outside library io.ralraro.reporter: written from this project's callers, called members only.
 * Posts raw reports to the insights endpoint named by the system property ralraro.insights.url or the environment
 * variable RALRARO_INSIGHTS_URL; with neither set nothing is sent. */
package io.ralraro.reporter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.parsing.jacksonJsonMapper
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object InsightsReportPublisher {
    private val mapper = jacksonJsonMapper()
    private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }

    fun endpoint(): String? = (System.getProperty("ralraro.insights.url") ?: System.getenv("RALRARO_INSIGHTS_URL"))
        ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    // POSTs {options..., type, requestId, configPath, report} to <endpoint>/reports; any non-2xx answer is an HttpFailure.
    fun sendRawReport(
        report: JsonNode,
        type: RawReportType,
        license: LicenseV3,
        options: InsightsReportOptions,
        config: ReportConfig,
        requestId: String,
    ): RawReportSendResult {
        val base = endpoint() ?: return RawReportSendResult.TransportFailure
        val body = mapper.valueToTree<ObjectNode>(options)
            .put("type", type.name).put("requestId", requestId).put("configPath", config.configPath)
            .set<ObjectNode>("report", report)
        val response = exchange(
            HttpRequest.newBuilder(URI.create("$base/reports")).header("Content-Type", "application/json")
                .header("X-Request-Id", requestId).POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
        ) ?: return RawReportSendResult.TransportFailure
        if (response.statusCode() in 200..299) return RawReportSendResult.Sent
        return RawReportSendResult.HttpFailure(
            response.statusCode(),
            response.headers().firstValue("Retry-After").orElse(null)?.trim()?.toIntOrNull()
        )
    }

    // GET <endpoint>/readiness: 2xx is READY, any other answer NOT_READY, no endpoint or no answer UNAVAILABLE.
    fun checkReadiness(license: LicenseV3): InsightsReadiness {
        val base = endpoint() ?: return InsightsReadiness.UNAVAILABLE
        val response = exchange(HttpRequest.newBuilder(URI.create("$base/readiness")).GET())
            ?: return InsightsReadiness.UNAVAILABLE
        return if (response.statusCode() in 200..299) InsightsReadiness.READY else InsightsReadiness.NOT_READY
    }

    private fun exchange(request: HttpRequest.Builder): HttpResponse<String>? = try {
        client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString())
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
