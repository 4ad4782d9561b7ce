/*
 * Turns a completed lint batch into one Insights submission and sends it. toBatchPayload first
 * checks the response against its request: one report per specification, in the same order, all
 * with one linter version. It then packs the SARIF reports into a JSON array with
 * per-specification and repository metadata. send passes that submission to the sender and maps
 * the result to a DeliveryOutcome.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpRequest
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.InsightsReadiness
import io.ralraro.reporter.InsightsReportPublisher
import io.ralraro.reporter.RawReportSendResult
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.dto.LinterSpecificationMetadata
import io.ralraro.reporter.dto.LintServerRalraroMetadata

/**
 * A caller can supply a different sending function; the default forwards all six arguments
 * unchanged to InsightsReportPublisher.sendRawReport.
 */
class LintBatchReporter(
    private val sender: (
        JsonNode,
        RawReportType,
        LicenseV3,
        InsightsReportOptions,
        ReportConfig,
        String,
    ) -> RawReportSendResult = { node, type, license, options, reportConfig, requestId ->
        InsightsReportPublisher.sendRawReport(
            node,
            type,
            license,
            options,
            reportConfig,
            requestId,
        )
    },
) {
    fun readiness(license: LicenseV3): InsightsReadiness = InsightsReportPublisher.checkReadiness(license)

    /**
     * Builds the Insights submission for a completed batch, checking that the reports
     * line up with the requested specifications and share one linter version.
     */
    fun toBatchPayload(
        request: LintBatchHttpRequest,
        response: LintBatchHttpResponse,
        config: LintConfigSource,
        requestId: String,
    ): InsightsReportSubmission {
        val specifications = request.repository.specifications
        // Reports are matched to specifications by position, so the counts must agree first; two
        // specifications with three reports throw IllegalStateException before anything is built.
        check(response.reports.size == specifications.size) {
            "A completed batch must contain one report per specification."
        }
        val linterConfig = config.linterConfig()
        val selectedProfiles = specifications.map { it.profile }
        // Resolved profiles are later read by index, so resolvedProfiles[i] must belong to
        // specifications[i].
        val resolvedProfiles = linterConfig.resolveProfiles(selectedProfiles)
        // Each specId must equal the id at the same position: a request [a, b] answered with [b,
        // a] fails even though both ids are present.
        val sarifReports = response.reports.mapIndexed { index, report ->
            check(report.specId == specifications[index].id) {
                "Batch reports must remain in request order."
            }
            report.sarifReport
        }
        // Reports tagged 1.2.0 and 1.3.0 give a set of size two and fail the next check; a report
        // without a version throws in linterVersionOf first.
        val linterVersions = sarifReports.map { it.linterVersionOf() }.toSet()
        check(linterVersions.size == 1) {
            "All reports in a batch must use the same linter version."
        }
        // The previous check leaves exactly one element, so single() cannot throw here.
        check(linterVersions.single() == response.linterVersion) {
            "Batch linter version must match its SARIF reports."
        }
        val specs = specifications.mapIndexed { index, specification ->
            InsightsSpecificationSubmission(
                specId = specification.id,
                specPath = specification.path,
                profile = resolvedProfiles[index],
            )
        }
        // The commit SHA and repository URL come from the response config, not from the request.
        val metadata =
            LintServerRalraroMetadata(
                requestId,
                response.config.commitSha,
                response.config.repoUrl,
                response.linterVersion,
                specs.map {
                    LinterSpecificationMetadata(
                        it.specId,
                        it.specPath,
                        it.profile,
                    )
                },
            )
        // Reports enter the array in request order. Run id and attempt are null, and CI metadata
        // is empty, when the request has no ci section.
        return InsightsReportSubmission(
            requestId = requestId,
            report = mapper.createArrayNode().also { node -> sarifReports.forEach(node::add) },
            specifications = specs,
            repoId = request.repository.id,
            repoName = request.repository.name,
            repoUrl = request.repository.url.canonicalRepositoryUrl(),
            branchName = request.repository.branch,
            buildId = request.ci?.buildId,
            runAttempt = request.ci?.runAttempt,
            metadata = request.ci?.metadata.orEmpty(),
            configPath = response.config.configPath,
            ralraroMetadata = metadata,
        )
    }

    // The submission goes out as a LINTER raw report, with its config path wrapped in
    // ReportConfig.
    internal fun send(
        submission: InsightsReportSubmission,
        license: LicenseV3,
    ): DeliveryOutcome =
        when (
            val result =
                sender(
                    submission.report,
                    RawReportType.LINTER,
                    license,
                    submission.toInsightsReportOptions(),
                    ReportConfig(submission.configPath),
                    submission.requestId,
                )
        ) {
            RawReportSendResult.Sent -> DeliveryOutcome.Delivered
            // A transport failure carries no status code or retry hint, so the retryable outcome
            // keeps its default arguments.
            RawReportSendResult.TransportFailure -> {
                DeliveryOutcome.RetryableFailure()
            }

            is RawReportSendResult.HttpFailure -> result.toFailure()
        }

    private companion object {
        /**
         * One mapper is shared by all instances and is used only to create the report array.
         */
        val mapper = ObjectMapper()
    }
}
