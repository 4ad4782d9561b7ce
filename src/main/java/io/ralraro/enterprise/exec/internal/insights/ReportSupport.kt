/*
 * Reads the linter version from a SARIF report and sorts an HTTP send failure into a retryable or
 * final delivery outcome.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.RawReportSendResult

// Rate limiting and server errors may succeed later; other HTTP failures are final.
private fun RawReportSendResult.HttpFailure.toOutcome(): DeliveryOutcome =
    if (statusCode == 429 || statusCode >= 500) {
        DeliveryOutcome.RetryableFailure(statusCode, retryAfter)
    } else {
        DeliveryOutcome.PermanentRejection(statusCode)
    }

private fun JsonNode.readLinterVersion(): String {
    // Only the first run is read; a missing path yields blank text, so the check throws.
    val version = at("/runs/0/tool/driver/version").asText()
    check(version.isNotBlank()) { "SARIF report must include tool.driver.version." }
    return version
}

internal fun JsonNode.linterVersionOf(): String = readLinterVersion()

internal fun RawReportSendResult.HttpFailure.toFailure(): DeliveryOutcome = toOutcome()
