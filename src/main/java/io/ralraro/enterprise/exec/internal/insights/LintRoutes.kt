/*
 * The lint route, POST /skeptic/lint/reports, and the request plumbing it rests on.
 * registerLintRoute puts DeadlineStartInterceptor in front of LintHandler. resolveRequestId reads
 * X-Request-Id: a missing header gets one generated UUID per call, a value that is not a UUID gives
 * null. withDeadline runs a block within the call's deadline and turns running out of time into
 * LintServerException2. handleLintRequest2 checks the caller, readiness and the request, loads the
 * config from its repository, lints every specification, queues the Insights report and stages the
 * answer; known failures are staged as ApiErrorResponse bodies, anything else goes on to the
 * server's exception mapping.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.HttpMethod
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.util.AttributeKey
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.ApiErrorDetail
import io.ralraro.enterprise.exec.linter.dto.ApiErrorResponse
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpRequest
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.license.core.LicenseV3
import io.ralraro.linter.internal.a.b.GitAuthException
import io.ralraro.linter.internal.a.b.GitNetworkException
import io.ralraro.linter.internal.a.b.GitRepoNotFoundException
import io.ralraro.linter.internal.a.b.GitTimeoutException
import io.ralraro.reporter.parsing.jacksonJsonMapper
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * The two attribute keys carry per-call timing. withDeadline reads the deadline and
 * handleLintRequest2 reads the start time. A call without them runs with no time limit and logs no
 * duration.
 */
internal object LintRoutes {
    const val PATH = "/skeptic/lint/reports"
    val startedAtNanosKey = AttributeKey<Long>("ralraro.lint.startedAtNanos")
    val deadlineNanosKey = AttributeKey<Long>("ralraro.lint.deadlineNanos")

    fun resolveRequestId(call: ApplicationCall): String? = call.resolveRequestId()

    /**
     * When the request id header is invalid, a new random UUID is used, so every timeout answer
     * carries an id. The headers are set before respond, because the response is sent by that
     * call.
     */
    suspend fun respondDeadlineExceeded(call: ApplicationCall) {
        val requestId = call.resolveRequestId() ?: UUID.randomUUID().toString()
        val code = LintServerErrorCode.SERVICE_UNAVAILABLE
        LintLogger.info("http", "request.failed", mapOf("requestId" to requestId, "route" to PATH, "status" to 503, "code" to code.name, "outcome" to "timed_out"))
        call.response.header("X-Request-Id", requestId)
        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(HttpStatusCode.ServiceUnavailable, ApiErrorResponse(code.name, "The lint request did not finish in time.", requestId))
    }

    fun registerLintRoute(
        route: Route,
        jwt: JwtStartupSettings?,
        loader: RepositoryConfigLoader,
        uris: List<URI>,
        specFiles: List<String>,
        license: LicenseV3,
        apiOptions: ApiOptions,
        publisher: InsightsPublisher,
        token: RequestToken,
        clock: Clock,
        deadlineMs: Long,
    ) {
        route.route(PATH, HttpMethod.Post) {
            // In Ktor, the Plugins phase runs before the Call phase that handle uses. So the
            // interceptor has already run on each call before LintHandler starts.
            intercept(ApplicationCallPipeline.Plugins, DeadlineStartInterceptor(token, deadlineMs)::invoke)
            handle(LintHandler(jwt, loader, uris, specFiles, license, apiOptions, publisher, clock)::invoke)
        }
    }
}

/**
 * This caches the id generated for a call with no header. Repeated calls to resolveRequestId on
 * that call then return the same UUID.
 */
private val requestIdKey = AttributeKey<String>("ralraro.lint.requestId")

internal val objectMapper = jacksonJsonMapper()

/**
 * A header counts only if its trimmed text is already in canonical UUID form, ignoring case.
 * "1-2-3-4-5" parses as 00000001-0002-0003-0004-000000000005, which does not match, so it gives
 * null. An uppercase id is returned in lowercase. An empty header is present, so it gives null
 * rather than a generated id.
 */
internal fun ApplicationCall.resolveRequestId(): String? {
    val header = request.headers["X-Request-Id"]
        ?: return attributes.computeIfAbsent(requestIdKey) { UUID.randomUUID().toString() }
    return runCatching { UUID.fromString(header.trim()).toString() }.getOrNull()?.takeIf { it.equals(header.trim(), ignoreCase = true) }
}

/**
 * If no deadline attribute is set, the block runs in a plain coroutineScope with no timeout.
 */
internal suspend fun <T> ApplicationCall.withDeadline(block: suspend CoroutineScope.() -> T): T {
    val deadline = attributes.getOrNull(LintRoutes.deadlineNanosKey) ?: return coroutineScope(block)
    return try {
        // The remaining time is never negative. For example, a deadline that passed 5 ms ago gives
        // a zero timeout, and withTimeout then fails at once with TimeoutCancellationException.
        // The nanoTime values are compared only by subtraction, which stays correct across
        // overflow.
        withTimeout((deadline - System.nanoTime()).coerceAtLeast(0).nanoseconds, block)
    } catch (exception: Exception) {
        // Code cancelled by the timeout may surface it wrapped in its own exception (a body read
        // gives BadRequestException), so any failure once the deadline has passed counts as the timeout.
        if (exception is TimeoutCancellationException || System.nanoTime() - deadline >= 0) throw LintServerException2()
        // A failure before the deadline is passed on unchanged.
        throw exception
    }
}

internal fun respondServerNotReady2(call: BatchAwareCall, requestId: String) =
    call.stageError(requestId, ErrorResult(HttpStatusCode.ServiceUnavailable, LintServerErrorCode.SERVER_NOT_READY, "The server is not accepting lint requests now."))

/**
 * Checks run from cheapest to costliest: request id, authorization, readiness, body, config URL,
 * and only then network work and linting.
 */
internal suspend fun BatchAwareCall.handleLintRequest2(
    settings: JwtStartupSettings?,
    loader: RepositoryConfigLoader,
    uris: List<URI>,
    names: List<String>,
    license: LicenseV3,
    options: ApiOptions,
    publisher: InsightsPublisher,
    clock: Clock,
) {
    // An unusable request id is answered directly on the delegate, before authorization, because
    // nothing can be staged without an id.
    val requestId = resolveRequestId() ?: return sendInvalidRequestIdError(delegate)
    delegate.checkAuthorization(settings)?.let { return stageError(requestId, it) }
    // Readiness is checked before the body is read, so a paused or expired server does not read
    // request bodies.
    if (publisher.snapshot().admissionPausedForCapacity || licenseStatus(license, clock) == TokenValidity.EXPIRED) {
        return respondServerNotReady2(this, requestId)
    }
    // A body that cannot be read throws here, outside the try, so it goes to the server's
    // exception mapping.
    val request = delegate.receive<LintBatchHttpRequest>()
    val git = request.config.git
    // The URL's form is checked first, so a malformed URL gets 400 rather than the 403 of the
    // allow-list check.
    if (!git.url.isValidUrl()) {
        return stageError(requestId, ErrorResult(HttpStatusCode.BadRequest, LintServerErrorCode.INVALID_CONFIG_URL, "The config repository URL must be an HTTP(S) or SSH URL.", "config.git.url"))
    }
    if (!isAllowedUrl(git.url, uris)) {
        return stageError(requestId, ErrorResult(HttpStatusCode.Forbidden, LintServerErrorCode.CONFIG_URL_NOT_ALLOWED, "The config repository is not allowed.", "config.git.url"))
    }
    val repository = request.repository
    // If the repository URL cannot be made canonical, the URL as given is used for the specs.
    val repositoryUrl = runCatching { repository.url.canonicalRepositoryUrl() }.getOrDefault(repository.url)
    val specs = repository.specifications.map { SpecificationRequest(it.id, it.path, it.downloadUrl, it.profile, repositoryUrl, repository.branch) }
    val (source, response) = try {
        // The blocking download checks, git loading and linting run on the IO dispatcher. They are
        // interrupted if the calling coroutine is cancelled. Download URLs are checked before the
        // config repository is contacted.
        runInterruptible(Dispatchers.IO) {
            val downloadUrls = options.validateDownloadUrls(specs, names)
            val source = loader.loadConfig(git.url, git.branch, git.token)
            val provenance = LintConfigProvenanceHttpResponse(git.url.canonicalRepositoryUrl(), source.branch, source.commitSha, source.configPath)
            source to options.lintBatch(specs, downloadUrls, source.linterConfig(), provenance, requestId)
        }
    } catch (exception: Exception) {
        // Cancellation, including a deadline timeout, is passed on and is not staged as an error
        // answer.
        if (exception is CancellationException) throw exception
        // Only exceptions that toErrorResult maps are staged. Anything else is thrown on.
        return stageError(requestId, exception.toErrorResult() ?: throw exception)
    }
    val submission = LintBatchReporter().toBatchPayload(request, response, source, requestId)
    // The report is queued only after linting succeeds. If the queue refuses it, the caller gets
    // 503 and not the lint response.
    if (publisher.publish(submission) != LintQueueStatus.ACCEPTED) {
        return stageError(requestId, ErrorResult(HttpStatusCode.ServiceUnavailable, LintServerErrorCode.SERVICE_UNAVAILABLE, "The Insights queue cannot take this report now; retry later."))
    }
    // This is null when no start time was recorded, and LintLogger then leaves durationMs out of
    // the log.
    val durationMs = attributes.getOrNull(LintRoutes.startedAtNanosKey)?.let { DurationFormatter.nanosToMillis(System.nanoTime() - it) }
    LintLogger.info("http", "request.completed", mapOf("requestId" to requestId, "route" to LintRoutes.PATH, "status" to 200, "outcome" to "success", "durationMs" to durationMs))
    stageResponse(HttpStatusCode.OK, response, requestId)
}

/**
 * Each failure is logged before it is staged. A detail entry is added only when the request field
 * at fault is known.
 */
private fun BatchAwareCall.stageError(requestId: String, error: ErrorResult) {
    LintLogger.info("http", "request.failed", mapOf("requestId" to requestId, "route" to LintRoutes.PATH, "status" to error.status.value, "code" to error.code.name, "outcome" to "failure"))
    val details = error.field?.let { listOf(ApiErrorDetail(it, error.message)) }
    stageResponse(error.status, ApiErrorResponse(error.code.name, error.message, requestId, details, error.upstreamStatus), requestId)
}

// Git and download failures get fixed messages, so no server path or repository output reaches the caller.
private fun Exception.toErrorResult(): ErrorResult? = when (this) {
    is LintServerException -> ErrorResult(statusOf(code), code, message, context)
    is LintServerException3 -> ErrorResult(status, errorCode, message, upstreamStatus = statusCode)
    is HttpTimeoutException -> ErrorResult(HttpStatusCode.GatewayTimeout, LintServerErrorCode.SPEC_FETCH_TIMEOUT, "The specification download timed out.")
    is GitTimeoutException -> ErrorResult(HttpStatusCode.GatewayTimeout, LintServerErrorCode.CONFIG_FETCH_TIMEOUT, "The config repository did not answer in time.")
    is GitAuthException -> ErrorResult(HttpStatusCode.BadRequest, LintServerErrorCode.INVALID_CONFIG_TOKEN, "The config repository refused the token.", "config.git.token")
    is GitRepoNotFoundException -> ErrorResult(HttpStatusCode.BadRequest, LintServerErrorCode.INVALID_CONFIG_URL, "The config repository was not found.", "config.git.url")
    is GitNetworkException -> ErrorResult(HttpStatusCode.BadGateway, LintServerErrorCode.CONFIG_UNAVAILABLE, "The config repository could not be reached.")
    is IllegalArgumentException -> ErrorResult(HttpStatusCode.UnprocessableEntity, LintServerErrorCode.CONFIG_INVALID, "The lint configuration could not be loaded from the config repository.")
    else -> null
}

/**
 * Codes not listed here default to 400 Bad Request.
 */
private fun statusOf(code: LintServerErrorCode): HttpStatusCode = when (code) {
    LintServerErrorCode.SPEC_URL_NOT_ALLOWED -> HttpStatusCode.Forbidden
    LintServerErrorCode.SPEC_TOO_LARGE, LintServerErrorCode.INVALID_SPECIFICATION, LintServerErrorCode.UNSUPPORTED_SPECIFICATION -> HttpStatusCode.UnprocessableEntity
    else -> HttpStatusCode.BadRequest
}
