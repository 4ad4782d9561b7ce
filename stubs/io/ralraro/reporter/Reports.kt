/* Stand-in for the outside library io.ralraro.reporter: written from this project's callers, called members only.
 * Kinds of raw report, the report settings, and the answers of an insights endpoint. */
package io.ralraro.reporter

enum class RawReportType { LINTER }

class ReportConfig(val configPath: String? = null)

enum class InsightsReadiness { READY, NOT_READY, UNAVAILABLE }

sealed interface RawReportSendResult {
    data object Sent : RawReportSendResult
    data object TransportFailure : RawReportSendResult
    // retryAfter is the Retry-After header in seconds, when the endpoint gave one.
    data class HttpFailure(val statusCode: Int, val retryAfter: Int? = null) : RawReportSendResult
}
