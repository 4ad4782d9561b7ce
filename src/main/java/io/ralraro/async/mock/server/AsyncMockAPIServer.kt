/*
 * Runs a Ktor HTTP control server on Netty beside an async mock, with endpoints to snapshot the
 * mock, stop it and verify how many messages matched. The engine is built when the object is
 * constructed, with routes and JSON negotiation wired in by configureApplication, and start and
 * stop drive it. A verify request goes through parseVerifyQuery and parsePredicates, then to
 * either the example-id or the channel responder. Invalid queries get a 400 before any counting is
 * done. A stop request dumps reports, replies, and then exits the process after a short delay.
 */
package io.ralraro.async.mock.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.constants.read
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.listFold
import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class AsyncMockAPIServer(
    private val mock: AsyncMock,
    private val port: Int = apiServerPort()
) {
    private val executionMode: ExecutionMode = ExecutionMode.MOCK
    /**
     * The engine is created eagerly in the constructor but does not listen until start() calls
     * engine.start().
     */
    private val engine: NettyApplicationEngine =
        embeddedServer(Netty, port) {
            configureApplication(this@AsyncMockAPIServer, this)
        }

    companion object {
        private const val deprecationDate = "2026-07-01"
        private const val apiServerPortEnvVar = "API_SERVER_PORT"

        /**
         * Any failure while reading or converting the variable falls back to the default. For
         * example, an unset value or "abc" gives 9999.
         */
        fun apiServerPort(): Int {
            return try {
                read(apiServerPortEnvVar).toInt()
            } catch (e: Throwable) {
                DEFAULT_API_SERVER_PORT
            }
        }

        const val DEFAULT_API_SERVER_PORT = 9999
        private const val exampleIdsKey = "exampleIds"
        private const val channelsKey = "channels"
    }

    private fun noOp() { }

    /**
     * key is always exampleIds or channels. values holds the distinct, non-blank, trimmed entries.
     * predicates come from every other query parameter.
     */
    private data class VerifyQuery(
        val key: String,
        val values: Set<String>,
        val predicates: List<AsyncMessagePredicate>,
    )

    private sealed interface VerifyQueryParseResult {
        data class Valid(val query: VerifyQuery) : VerifyQueryParseResult
        data class Invalid(val message: String) : VerifyQueryParseResult
    }

    /**
     * A null query means a 400 has already been sent. A non-null key is always one of the two
     * supported keys, so the when needs no else branch.
     */
    private suspend fun verify(call: ApplicationCall) {
        val query = validateVerifyQueryParameters(call) ?: return
        when (query.key) {
            exampleIdsKey -> respondWithExampleCounts(call, query)
            channelsKey -> respondWithChannelCounts(call, query)
        }
    }

    fun start() {
        consoleLogWithTag("Starting API server on port: $port", executionMode)
        engine.start()
    }

    fun stop() {
        consoleLogWithTag("Stopping API server...", executionMode)
        engine.stop()
        consoleLogWithTag("API server stopped.")
    }

    /**
     * On failure the stack trace is only logged. The client gets a 500 with fixed text.
     */
    private suspend fun snapshot(call: ApplicationCall) {
        try {
            mock.snapshot()

            call.respond(HttpStatusCode.OK)
        } catch (e: Throwable) {
            consoleLogWithTag(exceptionCauseMessage(e) + newLine + newLine + e.stackTraceToString(), executionMode)

            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while capturing the snapshot.")
        }
    }

    /**
     * Sends the 400 response itself, so callers must stop handling the request when this returns
     * null.
     */
    private suspend fun validateVerifyQueryParameters(call: ApplicationCall): VerifyQuery? {
        return when (val parseResult = parseVerifyQuery(call.request.queryParameters)) {
            is VerifyQueryParseResult.Valid -> parseResult.query
            is VerifyQueryParseResult.Invalid -> {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(parseResult.message)
                null
            }
        }
    }

    private fun parseVerifyQuery(params: Parameters): VerifyQueryParseResult {
        val supportedKeys = setOf(exampleIdsKey, channelsKey)
        // singleOrNull gives null when neither key is present or both are. For example,
        // ?exampleIds=a&channels=b is rejected.
        val key = params.names().filter { it in supportedKeys }.singleOrNull()
            ?: return VerifyQueryParseResult.Invalid(
                "Expected exactly one query parameter: 'exampleIds' or 'channels'"
            )

        // Only the first value of the key is read. For example, "a, b,,a" becomes the set {a, b}.
        val raw = params[key].orEmpty()
        val values = raw
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        if (values.isEmpty()) {
            return VerifyQueryParseResult.Invalid("Expected query parameter named '$key' to contain comma separated values")
        }

        // Any predicate failure is turned into its report string and used as the 400 message.
        val predicatesResult = parsePredicates(params, key)
        if (predicatesResult is ReturnFailure) {
            return VerifyQueryParseResult.Invalid(predicatesResult.toFailure().reportString())
        }

        return VerifyQueryParseResult.Valid(VerifyQuery(key, values, (predicatesResult as HasValue).value))
    }

    // Every query parameter other than the selected key is parsed as a message predicate.
    private fun parsePredicates(params: Parameters, excludedKey: String): ReturnValue<List<AsyncMessagePredicate>> {
        // A parameter with no values is treated as one empty value so it is still parsed. A
        // repeated parameter yields one predicate per value.
        val predicates = params.entries()
            .filter { (queryKey, _) -> queryKey != excludedKey }
            .map { (queryKey, values) -> queryKey to values.ifEmpty { listOf("") } }
            .flatMap { (queryKey, values) -> values.map { queryKey to it } }
            .map { (queryKey, value) ->
                val parsed = AsyncMessagePredicate.parse(queryKey, value)
                when {
                    parsed == null -> HasFailure<AsyncMessagePredicate>("Invalid predicate path: '$queryKey'")
                    // Channel counts are only filtered by receive-side predicates, so a
                    // SEND-direction predicate is rejected when the key is channels.
                    excludedKey == channelsKey && parsed.direction == AsyncMessagePredicate.Direction.SEND ->
                        HasFailure<AsyncMessagePredicate>("Channel verification requires receive predicates but got '$queryKey'")
                    else -> HasValue(parsed)
                }
            }
        // The caller treats a ReturnFailure result as an invalid query.
        return predicates.listFold()
    }

    private suspend fun respondWithExampleCounts(
        call: ApplicationCall,
        query: VerifyQuery
    ) {
        val records = mock.ctrfTestResultRecords()
        // Drops records that have no example id or whose id was not requested. When predicates are
        // given, a record counts only if every predicate matches its message and reply message.
        val matches = records.mapNotNull match@{ record ->
            val exampleId = record.exampleId() ?: return@match null
            if (exampleId !in query.values) return@match null
            if (query.predicates.isEmpty()) return@match exampleId
            val exchange = record.exchangeResult()
            val matchesAll = query.predicates.all { predicate ->
                predicate.matches(exchange.message(), exchange.replyMessage())
            }
            if (matchesAll) exampleId else null
        }
        val counts = matches.groupingBy { it }.eachCount()
        // Every requested id appears in the response, including ones with no matches. For example,
        // values {a, b} with matches [a, a] gives {a: 2, b: 0}.
        val response = query.values.associateWith { counts[it] ?: 0 }
        call.response.status(HttpStatusCode.OK)
        call.respond(response)
    }

    /**
     * A NoSuchElementException from the mock becomes a 404 carrying its message. Any other error
     * is logged and returns a 500 with fixed text.
     */
    private suspend fun respondWithChannelCounts(call: ApplicationCall, query: VerifyQuery) {
        try {
            val channels = query.values.toList()
            val response = if (query.predicates.isEmpty()) {
                mock.channelCounts(channels)
            } else {
                // The filter is passed only when predicates exist. With predicates, a message
                // counts only if all of them match.
                mock.channelCounts(channels) { message -> matchesAllPredicates(query, message) }
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(response)
        } catch (e: NoSuchElementException) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(e.message ?: "No active expectation found")
        } catch (e: Throwable) {
            consoleLogWithTag(exceptionCauseMessage(e) + newLine + newLine + e.stackTraceToString(), executionMode)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying channel counts")
        }
    }

    /**
     * Reports are dumped before replying. The 500 ms delay in the background coroutine lets the
     * reply go out before mock.stop and exitProcess end the JVM.
     */
    private suspend fun stopAsyncMock(call: ApplicationCall) {
        mock.dumpReports()
        call.respond("Async mock server is stopping...")
        consoleLogWithTag("Received stop request. Stopping the async mock server...", executionMode)

        GlobalScope.launch {
            delay(500)
            mock.stop(false)
            exitProcess(0)
        }
    }

    /**
     * The notice is always logged. Any failure while appending the Warning and Deprecation headers
     * is swallowed, so the caller goes on to stop the mock regardless.
     */
    private fun notifyAsDeprecatedEndpoint(call: ApplicationCall, oldPath: String, newPath: String) {
        val message = "The endpoint '$oldPath' is deprecated and will be removed on $deprecationDate. Please use '$newPath' instead."
        consoleLogWithTag("DEPRECATION NOTICE: $message", executionMode)
        runCatching {
            call.response.headers.append("Warning", "299 - Deprecated - $message")
            call.response.headers.append("Deprecation", deprecationDate)
        }
    }

    private fun configureJson(config: ContentNegotiationConfig) {
        config.jackson()
    }

    private fun configureRoutes(server: AsyncMockAPIServer, routing: Routing) {
        routing.post("/_ralraro/snapshot") {
            server.snapshot(call)
        }

        routing.post("/_ralraro/stop") {
            server.stopAsyncMock(call)
        }

        routing.get("/_ralraro/verify") {
            server.verify(call)
        }

        // This legacy path adds the deprecation notice and then behaves exactly like
        // /_ralraro/stop.
        routing.post("/stop") {
            server.notifyAsDeprecatedEndpoint(call, "/stop", "/_ralraro/stop")
            server.stopAsyncMock(call)
        }
    }

    private fun configureApplication(server: AsyncMockAPIServer, app: Application) {
        // Jackson content negotiation lets respond serialize the count maps as JSON.
        app.install(ContentNegotiation) {
            server.configureJson(this)
        }

        app.routing {
            server.configureRoutes(server, this)
        }
    }

    /**
     * Requires every predicate to match the single message. It is only called when the predicate
     * list is non-empty.
     */
    private fun matchesAllPredicates(query: VerifyQuery, message: AsyncMessage): Boolean {
        return query.predicates.all { predicate -> predicate.matches(message) }
    }

}
