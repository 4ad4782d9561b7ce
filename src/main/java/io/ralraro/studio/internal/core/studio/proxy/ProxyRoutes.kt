/*
 * Serves HTTP endpoints for proxy settings validation, proxy start and stop, status reporting,
 * captured data listing and mock toggling. Each handler reads request-scoped config and services.
 * The data directory is resolved from baseDir through fileResolver on every request, so changes to
 * the configured data directory apply to later calls. The start handler runs a chain of checks
 * (config creation, port range, scheme resolution), and each failed check sends an error status
 * and returns early.
 */
package io.ralraro.studio.internal.core.studio.proxy

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.studio.internal.config.ProxyHostConfig
import io.ralraro.studio.internal.core.studio.context.config
import io.ralraro.studio.internal.core.studio.context.services
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxyGenerated
import io.ralraro.studio.internal.core.studio.dto.ProxySettings
import io.ralraro.studio.internal.core.studio.dto.ProxySettingsValidation
import io.ralraro.studio.internal.core.studio.dto.StartProxyRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.files.ProxyFileResolver
import io.ralraro.studio.internal.core.studio.util.ProxyStartResult
import kotlinx.serialization.json.Json
import java.io.File

/**
 * portRange may be null, and it is passed unchanged to both ProxyConfig.create and PortValidator.
 */
fun Route.registerProxyRoutes(baseDir: File, portRange: String?, fileResolver: ProxyFileResolver) {
    post("/settings/validate") {
        val dataDir = fileResolver.resolve(baseDir, this.config.dataDirectory())
        val settings = Json.decodeFromString<ProxySettings>(call.receiveText())
        // The body always carries the error list: an empty list gives 200 and any entries give
        // 400.
        val errors = settings.validationErrors(dataDir)
        call.respond(
            if (errors.isEmpty()) HttpStatusCode.OK else HttpStatusCode.BadRequest,
            ProxySettingsValidation(errors)
        )
    }

    post("/start") {
        val request = Json.decodeFromString<StartProxyRequest>(call.receiveText())
        val configFile = fileResolver.resolve(baseDir, this.config.dataDirectory())
        // A failed Result here becomes a 400 that carries the failure's message.
        val configResult = ProxyConfig.create(request, configFile, portRange)

        configResult.onFailure { error ->
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to error.message))
            // The early return stops the handler after responding; otherwise getOrThrow below
            // would rethrow the same failure.
            return@post
        }

        val config = configResult.getOrThrow()
        // This failure answers 409 with a MockStartResult body, while the other errors in this
        // handler send a plain message map.
        if (PortValidator.isOutOfRange(config.port, portRange)) {
            call.respond(
                HttpStatusCode.Conflict,
                MockStartResult.failure("Port ${config.port} is not within the allowed range $portRange")
            )
            return@post
        }

        // A scheme that cannot be resolved is reported as 409, not 400, because the settings
        // themselves already parsed and passed the range check.
        val schemeResult = this.services.proxyManager.startProxy(config, this.services.options)
        schemeResult.onFailure { error ->
            call.respond(HttpStatusCode.Conflict, mapOf("message" to error.message))
            return@post
        }

        val scheme = schemeResult.getOrThrow()
        // Without a configured host the address is built from the proxy's own scheme and host
        val host = if (ProxyHostConfig.configuredHost().isNullOrBlank()) {
            "$scheme://${ProxyStartResult.formatHost(config.host)}:${config.port}"
        } else {
            "${ProxyHostConfig.configuredHost()}:${config.port}"
        }

        // The message uses the computed address, but the "host" field returns the raw config.host;
        // with a configured host the message has no scheme prefix.
        call.respond(
            HttpStatusCode.OK,
            mapOf(
                "message" to "Proxy started on $host",
                "host" to config.host,
                "port" to config.port.toString(),
                "scheme" to scheme,
                "targetBaseURL" to config.targetBaseURL,
            )
        )
    }

    post("/stop") {
        // Stopping when nothing is running is treated as a client error, 400.
        if (!this.services.proxyManager.stopProxy()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to "No proxy running"))
            return@post
        }

        val dataDir = fileResolver.resolve(baseDir, this.config.dataDirectory())
        // Recordings always go to the fixed file name inside the resolved data directory.
        val recordingsFile = dataDir.resolve("proxy_recordings.yaml")
        call.respond(ProxyGenerated(recordingsFile, this.services.options))
    }

    get("/status") {
        val status = this.services.proxyManager.getConnectionInfo()
        if (status == null) {
            call.respond(HttpStatusCode.OK, mapOf("running" to "false"))
        } else {
            // Map plus lets entries from status override the "running" key if status contains one.
            call.respond(HttpStatusCode.OK, mapOf("running" to "true") + status)
        }
    }

    post("/data") {
        // These last three endpoints rely on content negotiation via receive, unlike the handlers
        // above, which decode raw text with Json.
        val request = call.receive<ProxyDataRequest>()
        val data = this.services.proxyManager.findTraffic(request)
        call.respond(HttpStatusCode.OK, data)
    }

    post("/mock") {
        val request = call.receive<ProxyDataRequest>()
        this.services.proxyManager.applyRequestHook(request)
        // The handler answers 200 with no body once applyRequestHook returns; an exception from it
        // skips the response.
        call.respond(HttpStatusCode.OK)
    }

    post("/unmock") {
        val request = call.receive<ProxyDataRequest>()
        this.services.proxyManager.applyResponseHook(request)
        call.respond(HttpStatusCode.OK)
    }
}
