/*
 * Validates a batch of specification download URLs, fetches each specification through the
 * injected fetch function, lints it with RalraroLinter under a resolved profile, and builds the
 * batch response with LintResponseBuilder. Callers either use the lintBatch that takes profiles,
 * which validates first, or call validateDownloadUrls themselves and pass its list to the overload
 * taking downloadUrls, which relies on specs and URLs lining up by index. Each rejection is a
 * LintServerException carrying an error code and a field path such as
 * repository.specifications[2].downloadUrl. When a requestId is given, each stage's success or
 * failure is logged as a request.stage_completed event.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.linter.api.Config
import io.ralraro.linter.api.LintOutcome
import io.ralraro.linter.api.LintRequest
import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.model.LintResult
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * allowRedirects and maxBytes are only used to build the default SpecFetcher, so they have no
 * effect when a fetchSpec function is supplied.
 */
class ApiOptions(
    allowRedirects: Boolean = true,
    maxBytes: Int = 26214400,
    private val fetchSpec: (URI) -> String =
        SpecFetcher(allowRedirects = allowRedirects, maxCodePoints = maxBytes)::fetch
) {
    /**
     * Every URL is validated before any fetch starts, so one bad URL rejects the whole batch
     * before any download.
     */
    fun lintBatch(
        specs: List<SpecificationRequest>,
        config: Config,
        profiles: List<String>,
        provenance: LintConfigProvenanceHttpResponse,
        requestId: String? = null
    ): LintBatchHttpResponse {
        val downloadUrls = validateDownloadUrls(specs, profiles)
        return lintBatch(specs, downloadUrls, config, provenance, requestId)
    }

    /**
     * Returns URIs in the same order as specs; the first invalid entry throws, so later entries
     * are not checked.
     */
    fun validateDownloadUrls(specs: List<SpecificationRequest>, profiles: List<String>): List<URI> {
        if (specs.isEmpty()) {
            throw LintServerException(
                LintServerErrorCode.INVALID_REQUEST,
                "repository.specifications",
                "A lint batch requires at least one specification."
            )
        }

        return specs.mapIndexed { index, spec -> validateDownloadUrl(spec, index, profiles) }
    }

    fun lintBatch(
        specs: List<SpecificationRequest>,
        downloadUrls: List<URI>,
        config: Config,
        provenance: LintConfigProvenanceHttpResponse,
        requestId: String? = null
    ): LintBatchHttpResponse {
        // Guards index alignment, because the loop below reads specs, downloadUrls and
        // resolvedProfiles at the same index together.
        check(specs.size == downloadUrls.size) { "Each specification must have one validated download URL." }
        // Profiles are resolved for the whole batch before any fetch, so an unknown profile fails
        // the request before anything is downloaded.
        val resolvedProfiles = resolveProfiles(specs, config, requestId)
        // Specifications are fetched and linted one after another; the first that throws aborts
        // the batch, so no partial response is returned.
        val lintResults = specs.indices.map { index ->
            lintSpecification(
                spec = specs[index],
                downloadUrl = downloadUrls[index],
                profile = resolvedProfiles[index],
                config = config,
                index = index,
                requestId = requestId
            )
        }

        try {
            return LintResponseBuilder.build(
                specs = specs.map { RequestedSpecification(it.id, it.path) },
                results = lintResults,
                provenance = provenance
            ).also { logStage(requestId, "response_preparation", "success") }
        } catch (exception: Exception) {
            // The same exception is rethrown unchanged after the failure is logged.
            logStage(requestId, "response_preparation", "failure")
            throw exception
        }
    }

    private fun validateDownloadUrl(
        spec: SpecificationRequest,
        index: Int,
        profiles: List<String>
    ): URI {
        val fieldPath = "repository.specifications[$index].downloadUrl"
        // invalidDownloadUrl returns Nothing, so rawUrl is non-null from here on.
        val rawUrl = spec.downloadUrl ?: invalidDownloadUrl(fieldPath, "A downloadUrl is required for each specification.")
        val parsedUrl = runCatching { URI(rawUrl) }.getOrNull()?.takeIf(::isHttpUrl)
            ?: invalidDownloadUrl(fieldPath, "The downloadUrl must be an absolute HTTP or HTTPS URL.")
        if (parsedUrl.host.isNullOrBlank()) invalidDownloadUrl(fieldPath, "The downloadUrl must be an absolute HTTP or HTTPS URL.")
        // The allow-list check receives the raw string and the caller's profiles, not the parsed
        // URI, and failure uses SPEC_URL_NOT_ALLOWED rather than INVALID_REQUEST.
        if (!isAllowedHost(rawUrl, profiles)) {
            throw LintServerException(
                LintServerErrorCode.SPEC_URL_NOT_ALLOWED,
                fieldPath,
                "The downloadUrl host is not allowed."
            )
        }
        return parsedUrl
    }

    private fun invalidDownloadUrl(fieldPath: String, message: String): Nothing {
        throw LintServerException(LintServerErrorCode.INVALID_REQUEST, fieldPath, message)
    }

    private fun resolveProfiles(
        specs: List<SpecificationRequest>,
        config: Config,
        requestId: String?
    ): List<String> = try {
        // Each spec's requested profile, possibly null, is passed in order, and the returned list
        // is read by the same index as specs.
        config.resolveProfiles(specs.map { spec -> spec.profile }).also {
            logStage(requestId, "profile_resolution", "success")
        }
    } catch (exception: IllegalArgumentException) {
        // Points the error at the first specification whose requested profile is unknown
        throw LintServerException(
            LintServerErrorCode.UNKNOWN_PROFILE,
            specs.indexOfFirst { spec -> spec.profile?.let(config::hasProfile) == false }.let { index ->
                if (index >= 0) "repository.specifications[$index].profile" else "repository.specifications[].profile"
            },
            exception.message ?: "A requested lint profile is not available."
        ).also { logStage(requestId, "profile_resolution", "failure") }
    } catch (exception: Exception) {
        // Any exception other than IllegalArgumentException is logged as a failure and rethrown
        // unchanged.
        logStage(requestId, "profile_resolution", "failure")
        throw exception
    }

    private fun lintSpecification(
        spec: SpecificationRequest,
        downloadUrl: URI,
        profile: String,
        config: Config,
        index: Int,
        requestId: String?
    ): LintedSpecificationResult {
        // Records the stage in progress so that the catch block logs a failure against either
        // spec_fetch or lint.
        var currentStage = "spec_fetch"
        try {
            val fetchedContent = fetchSpec(downloadUrl)
            logSpecStage(requestId, spec, currentStage, "success")
            val maxLintSpecificationBytes = 26214400
            // The limit counts Unicode code points, not UTF-16 chars or bytes; an emoji is two
            // chars but counts once. A rejection here is logged as a spec_fetch failure because
            // currentStage has not yet changed, although the fetch was already logged as a
            // success.
            if (fetchedContent.codePointCount(0, fetchedContent.length) > maxLintSpecificationBytes) {
                throw LintServerException(
                    LintServerErrorCode.SPEC_TOO_LARGE,
                    "repository.specifications[$index].downloadUrl",
                    "The fetched specification exceeds the limit of $maxLintSpecificationBytes Unicode code points."
                )
            }

            val lintRequest = LintRequest(
                source = fetchedContent,
                sourcePath = Path.of(spec.path).toAbsolutePath().normalize().toString(),
                profile = profile,
                repositoryUrl = spec.repositoryUrl,
                repositoryBranch = spec.repositoryBranch
            )

            currentStage = "lint"
            // Only a Report outcome yields a result; the other outcomes become
            // LintServerExceptions, which the catch logs as lint failures.
            return when (val outcome = RalraroLinter.lintForServer(lintRequest, config)) {
                is LintOutcome.Report -> {
                    val result = outcome.result
                    logSpecStage(requestId, spec, currentStage, "success")
                    toMappedResult(lintRequest, result)
                }

                LintOutcome.InvalidSpecification ->
                    throw LintServerException(
                        LintServerErrorCode.INVALID_SPECIFICATION,
                        "repository.specifications[$index].downloadUrl",
                        "Fetched specification is invalid."
                    )

                LintOutcome.UnsupportedSpecification ->
                    throw LintServerException(
                        LintServerErrorCode.UNSUPPORTED_SPECIFICATION,
                        "repository.specifications[$index].downloadUrl",
                        "Fetched specification format or version is unsupported."
                    )
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown without logging a stage failure.
            throw exception
        } catch (exception: Exception) {
            logSpecStage(requestId, spec, currentStage, "failure")
            throw exception
        }
    }

    /**
     * LintResponseBuilder later parses the SARIF string and requires its root to be a JSON object.
     */
    private fun toMappedResult(request: LintRequest, result: LintResult): LintedSpecificationResult =
        LintedSpecificationResult(
            outcome = RalraroLinter.summarizeLintResult(result),
            sarif = RalraroLinter.sarifReport(request, result)
        )

    /**
     * A URI without a scheme, such as a relative path, has a null scheme and fails both
     * comparisons.
     */
    private fun isHttpUrl(uri: URI): Boolean =
        uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)

    private fun logStage(requestId: String?, stage: String, outcome: String) {
        // No event is logged at all when requestId is null.
        if (requestId == null) return
        LintLogger.logEvent(
            category = "http",
            event = "request.stage_completed",
            fields = mapOf("requestId" to requestId, "stage" to stage, "outcome" to outcome)
        )
    }

    /**
     * Logs the same event as logStage with the specification's specId added.
     */
    private fun logSpecStage(requestId: String?, spec: SpecificationRequest, stage: String, outcome: String) {
        if (requestId == null) return
        LintLogger.logEvent(
            category = "http",
            event = "request.stage_completed",
            fields = mapOf(
                "requestId" to requestId,
                "specId" to spec.id,
                "stage" to stage,
                "outcome" to outcome
            )
        )
    }
}
