/*
 * Builds and wires the Netty HTTP server for the lint service. createEngine picks a plain or TLS
 * connector and a near-instant shutdown, while configureApplication installs optional JWT
 * authentication, strict Jackson parsing, exception-to-status mapping, lifecycle hooks and the
 * route tree. Every handler first resolves a request id through LintRoutes.resolveRequestId, and a
 * null id short-circuits to a 400 carrying a fresh UUID. Replies go through sendResponseBody or
 * sendErrorResponse, which set the trace headers and write structured log entries. On stopping,
 * the shared RequestToken is marked consumed; on stopped, the publisher is shut down within the
 * timeout.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.CoercionAction
import com.fasterxml.jackson.databind.cfg.CoercionInputShape
import com.fasterxml.jackson.databind.type.LogicalType
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.ApiErrorDetail
import io.ralraro.enterprise.exec.linter.dto.ApiErrorResponse
import io.ralraro.enterprise.exec.linter.dto.HealthStatusResponse
import io.ralraro.license.core.LicenseV3
import java.net.URI
import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Matched exactly against the path with the query removed, so "/health?x=1" counts as a probe but
 * "/health/" does not.
 */
private val probePaths = setOf("/health", "/readiness", "/status")
/**
 * routeTemplate logs any path outside this set as "unmatched", which keeps the logged route field
 * to a fixed set of values.
 */
private val publicPaths = probePaths + setOf("/skeptic/lint/reports", "/api-docs", "/api-docs/openapi.yaml")

/**
 * The connector choice and the application module are both handed to addConnectors, and
 * configureShutdown is applied to the Netty engine configuration.
 */
fun createEngine(
    port: Int,
    tls: TlsConfig?,
    module: Application.() -> Unit,
): NettyApplicationEngine = embeddedServer(
    Netty,
    environment = applicationEngineEnvironment {
        addConnectors(tls, module, port, this)
    },
    configure = { configureShutdown(this@embeddedServer) },
)

/**
 * The default apiOptions comes from whether specFiles is empty and from maxBody, whose default 25
 * * 1024 * 1024 is 26,214,400 bytes.
 */
fun Application.configureApplication(
    port: Int,
    scheme: String = "http",
    loader: RepositoryConfigLoader,
    jwt: JwtStartupSettings? = null,
    jwkProviders: Map<String, JwkProvider> = emptyMap(),
    uris: List<URI> = emptyList(),
    specFiles: List<String> = emptyList(),
    maxBody: Int = 25 * 1024 * 1024,
    license: LicenseV3,
    publisher: InsightsPublisher,
    token: RequestToken = RequestToken(),
    timeout: Duration = Duration.ofSeconds(30),
    apiOptions: ApiOptions = ApiOptions(specFiles.isEmpty(), maxBody),
    clock: Clock = Clock.systemUTC(),
    deadlineMs: Long,
) {
    // Without JWT settings nothing is installed and jwtRoutes is empty; otherwise the returned
    // list is later passed to authenticateRoutes.
    val jwtRoutes = jwt?.let { install(it, jwkProviders) } ?: emptyList()
    environment.monitor.subscribe(ApplicationStarted) { logServerStarted(port, scheme, it) }
    install(ContentNegotiation) { configureContentNegotiation(this) }
    install(StatusPages) { configureStatusPages(this) }
    environment.monitor.subscribe(ApplicationStopped) { logServerStopped(publisher, timeout, port, it) }
    // Ktor raises ApplicationStopping before ApplicationStopped, so the token is consumed before
    // the publisher shuts down.
    environment.monitor.subscribe(ApplicationStopping) { logServerStopping(port, token, it) }
    routing {
        registerRoutingTree(jwt, loader, uris, specFiles, license, apiOptions, publisher, token, clock, deadlineMs, jwtRoutes)
    }
}

/** Returns null when no JWT settings are given or the call is authenticated and satisfies the configured claims. */
fun ApplicationCall.checkAuthorization(jwt: JwtStartupSettings?): ErrorResult? {
    // A null jwt means authentication is off, so every call is allowed through.
    if (jwt == null) return null
    val principal = authentication.principal<JWTPrincipal>()
    if (principal == null) {
        // The "JWKS_UNAVAILABLE" message identifies a key-lookup failure, which is answered with
        // 502 rather than 401.
        val jwksUnavailable = authentication.allErrors.any { it.message == "JWKS_UNAVAILABLE" }
        val status = if (jwksUnavailable) HttpStatusCode.BadGateway else HttpStatusCode.Unauthorized
        val errorCode = when {
            jwksUnavailable -> LintServerErrorCode.AUTHENTICATION_UNAVAILABLE
            // Tells a missing token from a bad one: no or blank Authorization header gives
            // AUTHENTICATION_REQUIRED, while a present but rejected token gives INVALID_TOKEN,
            // both with 401.
            request.headers[HttpHeaders.Authorization].isNullOrBlank() -> LintServerErrorCode.AUTHENTICATION_REQUIRED
            else -> LintServerErrorCode.INVALID_TOKEN
        }
        val message = when (errorCode) {
            LintServerErrorCode.AUTHENTICATION_UNAVAILABLE -> "JWT verification key is temporarily unavailable."
            LintServerErrorCode.AUTHENTICATION_REQUIRED -> "A Bearer token is required."
            else -> "The Bearer token is invalid or expired."
        }
        return ErrorResult(status, errorCode, message)
    }
    // Reached only when the token itself verified; a claim mismatch yields 403 ACCESS_DENIED.
    if (!principal.hasClaims(jwt.claimMatches)) {
        return ErrorResult(HttpStatusCode.Forbidden, LintServerErrorCode.ACCESS_DENIED, "JWT does not satisfy the configured claim values.")
    }
    return null
}

/**
 * The resource is read again on every call; if it is absent, the !! throws NullPointerException,
 * which the Throwable handler turns into a 500.
 */
private fun readSpecResource(): String =
    LintServer::class.java.getResource("/lint-server.yaml")!!.readText()

private suspend fun sendErrorResponse(call: ApplicationCall, status: HttpStatusCode, errorCode: LintServerErrorCode, message: String, requestId: String, cause: Throwable? = null) {
    // Headers are set before call.respond because they cannot be changed once the response is
    // sent.
    setTraceHeaders(call, requestId)
    // Every error response gets an info entry; when a cause is supplied, a second error-level
    // entry with stage "failure_diagnostic" carries the throwable.
    LintLogger.info("http", "request.failed", buildLogFields(call, requestId, status.value, errorCode.name, "failure"))
    if (cause != null) {
        LintLogger.error(
            "http",
            "request.stage_completed",
            buildLogFields(call, requestId, status.value, errorCode.name, "failure") + ("stage" to "failure_diagnostic"),
            cause
        )
    }
    val body = ApiErrorResponse(code = errorCode.name, message = message, requestId = requestId)
    call.respond(status, body)
}

/**
 * Only probe paths are logged here; responses to other paths are sent without a log entry.
 */
private suspend fun sendResponseBody(call: ApplicationCall, status: HttpStatusCode, body: Any, requestId: String) {
    setTraceHeaders(call, requestId)
    val path = call.request.uri.substringBefore('?')
    if (path in probePaths) {
        // An ApiErrorResponse body gives "failure", a 503 with a normal body gives "not_ready" (as
        // from /readiness or an expired license on /health), and anything else gives "success".
        val outcome = when {
            body is ApiErrorResponse -> "failure"
            status == HttpStatusCode.ServiceUnavailable -> "not_ready"
            else -> "success"
        }
        val fields = mapOf(
            "requestId" to requestId, "method" to call.request.httpMethod.value,
            "route" to path, "status" to status.value, "outcome" to outcome,
        )
        // Probe failures go to info with their code; successful probes go only to debug, so
        // routine health polling stays out of info logs.
        when (body) {
            is ApiErrorResponse -> LintLogger.info("http", "request.failed", fields + ("code" to body.code))
            else -> LintLogger.debug("http", "probe.completed", fields)
        }
    }
    call.respond(status, body)
}

internal suspend fun sendInvalidRequestIdError(call: ApplicationCall) {
    // The caller's X-Request-Id was unusable, so a new UUID is generated for the response and its
    // header.
    val requestId = UUID.randomUUID().toString()
    val body = ApiErrorResponse(code = "INVALID_REQUEST",
        message = "X-Request-Id must be a valid UUID.", requestId = requestId,
        details = listOf(ApiErrorDetail(field = "X-Request-Id", message = "Supply a UUID or omit the header.")))
    // Sent through sendResponseBody, so on a probe path this is logged as a failure with code
    // INVALID_REQUEST.
    sendResponseBody(call, HttpStatusCode.BadRequest, body, requestId)
}

private fun setTraceHeaders(call: ApplicationCall, requestId: String) {
    call.response.header("X-Request-Id", requestId)
    call.response.header(HttpHeaders.CacheControl, "no-store")
}

private fun buildLogFields(call: ApplicationCall, requestId: String, status: Int, code: String, outcome: String): Map<String, Any> {
    return mapOf("requestId" to requestId, "method" to call.request.httpMethod.value,
        "route" to routeTemplate(call), "status" to status, "code" to code, "outcome" to outcome)
}

/**
 * Unlike sendResponseBody's probe check, this uses the wider publicPaths set to choose the logged
 * route name.
 */
private fun routeTemplate(call: ApplicationCall): String {
    val path = call.request.uri.substringBefore('?')
    return if (path in publicPaths) path else "unmatched"
}

/**
 * The passwords are converted on demand, because the SSL connector receives them as lambdas rather
 * than as stored arrays.
 */
private fun keyStorePasswordChars(tls: TlsConfig) = tls.keyStorePassword.toCharArray()
private fun keyPasswordChars(tls: TlsConfig) = tls.keyPassword.toCharArray()

private fun addConnectors(tls: TlsConfig?, module: Application.() -> Unit, port: Int, builder: ApplicationEngineEnvironmentBuilder) {
    if (tls == null) {
        builder.connectors.add(EngineConnectorBuilder().apply { this.port = port })
    } else {
        // A TLS config replaces the plain connector; only one connector is ever added, on the
        // given port.
        builder.connectors.add(EngineSSLConnectorBuilder(tls.keyStore, tls.alias, { keyStorePasswordChars(tls) }, { keyPasswordChars(tls) }).apply { this.port = port })
    }
    // The module is registered whether or not TLS is used.
    builder.module(module)
}

private fun logServerStarted(port: Int, scheme: String, application: Application) {
    LintLogger.info("server", "server.started", mapOf("port" to port, "scheme" to scheme))
}

private fun logServerStopping(port: Int, token: RequestToken, application: Application) {
    LintLogger.info("server", "server.stopping", mapOf("port" to port))
    // The same token is read by the readiness and status probes and passed to the lint routes.
    token.markConsumed()
}

private fun logServerStopped(publisher: InsightsPublisher, timeout: Duration, port: Int, application: Application) {
    // The publisher is shut down with the configured timeout (30 seconds by default) before the
    // stopped event is logged.
    publisher.shutdown(timeout)
    LintLogger.info("server", "server.stopped", mapOf("port" to port))
}

private fun configureShutdown(configuration: NettyApplicationEngine.Configuration) {
    // With no grace period and a 100 ms timeout, Netty stops accepting work and shuts down almost
    // at once.
    configuration.shutdownGracePeriod = 0L
    configuration.shutdownTimeout = 100L
}

private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.jackson { configureObjectMapper(this) }
}

private fun configureObjectMapper(mapper: ObjectMapper) {
    // Unknown JSON fields are rejected, and text fields do not accept booleans or numbers, so
    // {"name": 5} fails instead of becoming "5".
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
    val config = mapper.coercionConfigFor(LogicalType.Textual)
    config.setCoercion(CoercionInputShape.Boolean, CoercionAction.Fail)
    config.setCoercion(CoercionInputShape.Integer, CoercionAction.Fail)
    config.setCoercion(CoercionInputShape.Float, CoercionAction.Fail)
}

private fun configureStatusPages(config: StatusPagesConfig) {
    // Any LintServerException2 is answered by LintRoutes.respondDeadlineExceeded, whatever stage
    // raised it.
    config.exception<LintServerException2> { call, _ -> LintRoutes.respondDeadlineExceeded(call) }
    // Client errors get a generic 400 INVALID_REQUEST message, with the cause logged at error
    // level.
    config.exception<BadRequestException> { call, cause ->
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) sendInvalidRequestIdError(call)
        else sendErrorResponse(call, HttpStatusCode.BadRequest, LintServerErrorCode.INVALID_REQUEST, "Request is invalid.", requestId, cause)
    }
    // StatusPages uses the most specific registered type, so BadRequestException and
    // LintServerException2 never reach this handler; other exceptions become a 500 INTERNAL_ERROR.
    config.exception<Throwable> { call, cause ->
        // Cancellations and non-Exception throwables are rethrown unhandled.
        if (cause is CancellationException || cause !is Exception) throw cause
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) sendInvalidRequestIdError(call)
        else sendErrorResponse(call, HttpStatusCode.InternalServerError, LintServerErrorCode.INTERNAL_ERROR,
            "Linting failed.", requestId, cause)
    }
}

private fun Routing.registerRoutingTree(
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
    jwtRoutes: List<String>
) {
    get("/health") {
        // Each probe validates the request id before it does any work.
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) { sendInvalidRequestIdError(call); return@get }
        // Only TokenValidity.EXPIRED reports down; any other license validity keeps the service
        // live.
        val live = licenseStatus(license, clock) != TokenValidity.EXPIRED
        val code = if (live) HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable
        val response = if (live) HealthStatusResponse("up") else HealthStatusResponse("down", "LICENSE_EXPIRED")
        sendResponseBody(call, code, response, requestId)
    }
    get("/readiness") {
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) { sendInvalidRequestIdError(call); return@get }
        // Readiness depends on the request token, the publisher snapshot and the license; it
        // returns 200 only when the status is exactly "ready" and 503 otherwise.
        val response = readinessStatus(token, publisher.snapshot(), license, clock)
        val code = if (response.status == "ready") HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable
        sendResponseBody(call, code, response, requestId)
    }
    get("/status") {
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) { sendInvalidRequestIdError(call); return@get }
        // /status always answers 200 and reports state in the body, including the loader's
        // repositories.
        val response = operationalStatus(token, publisher.snapshot(), loader.getRepositories(), license, clock)
        sendResponseBody(call, HttpStatusCode.OK, response, requestId)
    }
    get("/api-docs") { call.respondRedirect("/api-docs/", permanent = false) }
    get("/api-docs/openapi.yaml") {
        val requestId = LintRoutes.resolveRequestId(call)
        if (requestId == null) { sendInvalidRequestIdError(call); return@get }
        // The trace headers are set here directly, because respondText does not go through
        // sendResponseBody and no probe log is written.
        setTraceHeaders(call, requestId)
        call.respondText(readSpecResource(), ContentType.parse("application/yaml"))
    }
    // The bare /api-docs path is redirected with a non-permanent redirect to this trailing-slash
    // location, which is served from the swagger-ui resources.
    staticResources("/api-docs", "swagger-ui")
    // Probes and docs registered above stay unauthenticated; only the lint route goes inside
    // authenticateRoutes when JWT settings exist.
    if (jwt == null) {
        LintRoutes.registerLintRoute(this, null, loader, uris, specFiles, license, apiOptions, publisher, token, clock, deadlineMs)
    } else {
        authenticateRoutes(jwtRoutes) { registerRoutes(jwt, loader, uris, specFiles, license, apiOptions, publisher, token, clock, deadlineMs, this) }
    }
}

private fun registerRoutes(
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
    route: Route
) {
    // Registers the lint route on the route supplied by authenticateRoutes, together with the JWT
    // settings.
    LintRoutes.registerLintRoute(route, jwt, loader, uris, specFiles, license, apiOptions, publisher, token, clock, deadlineMs)
}
