/*
 * Pairs requested specifications with their lint results by position to build one batch response,
 * parsing each SARIF string into a JSON tree and deriving an overall result. Both lists must be
 * non-empty and the same length.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintReportHttpResponse
import io.ralraro.linter.api.LintResultStatus
import io.ralraro.reporter.parsing.jacksonJsonMapper

object LintResponseBuilder {
    private val jsonMapper = jacksonJsonMapper()

    fun build(
        specs: List<RequestedSpecification>,
        results: List<LintedSpecificationResult>,
        provenance: LintConfigProvenanceHttpResponse
    ): LintBatchHttpResponse {
        check(specs.isNotEmpty()) { "A lint response requires at least one specification." }
        check(specs.size == results.size) { "Each requested specification must have one lint result." }

        val reports = specs
            .zip(results)
            .map { (spec, mappedResult) ->
                val sarifReport = jsonMapper.readTree(mappedResult.sarif)?.takeIf { it.isObject }
                    ?: error("Generated SARIF must be a JSON object.")

                LintReportHttpResponse(
                    specId = spec.id,
                    specPath = spec.path,
                    result = mappedResult.outcome.result.value,
                    maturity = mappedResult.outcome.maturity,
                    sarifReport = sarifReport
                )
            }

        val overallResult = when {
            // A single FAILURE makes the batch FAILURE; for example, SUCCESS, FAILURE, SUCCESS
            // gives FAILURE, and any other mix of statuses gives SUCCESS.
            reports.any { it.result == LintResultStatus.FAILURE.value } -> LintResultStatus.FAILURE
            else -> LintResultStatus.SUCCESS
        }

        // Reports stay in the order of the requested specifications.
        return LintBatchHttpResponse(
            overallResult = overallResult.value,
            configProvenance = provenance,
            server = VersionInfo.version,
            reports = reports
        )
    }
}
