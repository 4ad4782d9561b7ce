/*
 * The studio's HTTP server for one session, on host:port. Under /proxy it serves the proxy routes,
 * with the data directory resolved against baseDir (keystores and recordings live there) and proxy
 * ports limited to portRange; a proxy idle for proxyIdleTimeout milliseconds is closed. Under
 * /examples the OpenAPI example fix and update (checked against a spec's copy in baseDir/bundled-specs
 * when there is one) and the AsyncAPI examples session; under /mock/async the AsyncAPI mocks, under
 * /mock/arazzo the Arazzo workflow mocks;
 * GET /sessions/{key}/messages reads a session channel (the proxy publishes its traffic on "proxy",
 * a mock on its id). Bad requests get 400 with a message, other failures 500. The browser UI that
 * would sit on top is not part of this build: GET / says so.
 */
package io.ralraro.studio.internal.core.studio.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.context.StudioConfig
import io.ralraro.studio.internal.core.studio.context.StudioServices
import io.ralraro.studio.internal.core.studio.context.studioConfigKey
import io.ralraro.studio.internal.core.studio.context.studioServicesKey
import io.ralraro.studio.internal.core.studio.examples.registerAsyncExamplesRoute
import io.ralraro.studio.internal.core.studio.files.ProxyFileResolver
import io.ralraro.studio.internal.core.studio.messaging.hooks.HookRegistry
import io.ralraro.studio.internal.core.studio.mock.ArazzoMocks
import io.ralraro.studio.internal.core.studio.mock.AsyncMocks
import io.ralraro.studio.internal.core.studio.mock.registerMockRoutes
import io.ralraro.studio.internal.core.studio.process.ProcEventSink
import io.ralraro.studio.internal.core.studio.proxy.ExamplesFixHandler
import io.ralraro.studio.internal.core.studio.proxy.ExamplesUpdateHandler
import io.ralraro.studio.internal.core.studio.proxy.ProxyManager
import io.ralraro.studio.internal.core.studio.proxy.registerProxyRoutes
import io.ralraro.studio.internal.core.studio.session.InMemorySessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class StudioServer(
    host: String,
    port: Int,
    baseDir: File,
    dataDirectory: String?,
    portRange: String?,
    options: RalraroConfig,
    private val proxyIdleTimeout: Long = 30 * 60 * 1000L
) {
    val sessions = InMemorySessionStore()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val proxyManager = ProxyManager(
        ProcEventSink { logger.log("${it.kind} ${if (it.stopped) "stopped" else "started"} on port ${it.port} for ${it.baseUrl}") },
        HookRegistry(), "http://$host:$port", ProxyFileResolver().resolve(baseDir, dataDirectory).path, "proxy", sessions, scope
    )
    val asyncMocks = AsyncMocks(sessions, options)
    val arazzoMocks = ArazzoMocks(sessions, options)
    private val server = embeddedServer(Netty, port = port, host = host) {
        install(ContentNegotiation) { jackson() }
        install(StatusPages) {
            exception<Throwable> { call, cause ->
                val status = when (cause) {
                    is ContractException, is IllegalArgumentException, is BadRequestException, is ContentTransformationException -> HttpStatusCode.BadRequest
                    else -> HttpStatusCode.InternalServerError
                }
                call.respond(status, mapOf("message" to (cause.message ?: cause.javaClass.simpleName)))
            }
        }
        attributes.put(studioConfigKey, StudioConfig(dataDirectory))
        attributes.put(studioServicesKey, StudioServices(proxyManager, options, baseDir.path, baseDir.resolve("bundled-specs").path))
        routing {
            get("/") { call.respondText("Ralraro Studio server. The Studio UI is not part of this build; its API is served under /proxy, /examples, /mock/async, /mock/arazzo and /sessions.") }
            route("/proxy") { registerProxyRoutes(baseDir, portRange, ProxyFileResolver()) }
            post("/examples/fix", ExamplesFixHandler::handleFix)
            post("/examples/update", ExamplesUpdateHandler::handleUpdate)
            route("/examples") { registerAsyncExamplesRoute() }
            route("/mock/async") { registerMockRoutes(asyncMocks::start, asyncMocks::stop) }
            route("/mock/arazzo") { registerMockRoutes(arazzoMocks::start, arazzoMocks::stop) }
            get("/sessions/{key}/messages") { call.respond(sessions.messages(call.parameters["key"]!!)) }
        }
    }

    fun start(wait: Boolean) {
        // The proxy closes once it has been idle for the timeout.
        scope.launch {
            while (true) {
                delay(minOf(proxyIdleTimeout, 60_000L))
                proxyManager.closeIfIdle(proxyIdleTimeout)
            }
        }
        server.start(wait)
    }

    fun stop() {
        proxyManager.stopProxy()
        asyncMocks.close()
        arazzoMocks.close()
        server.stop(100, 1000)
        scope.cancel()
    }
}
