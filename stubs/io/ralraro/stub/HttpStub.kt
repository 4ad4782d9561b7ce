/* Stand-in for the outside library io.ralraro.stub (the HTTP mock server, on Ktor 2 with Netty): written from this
 * project's callers, called members only. Each request goes first to the request handlers, then to the stateful
 * handler when there is one; otherwise to the external example whose request it is, and else (unless strict) to the
 * contracts. Every exchange is recorded and reported to the MockEventListener services and to the listeners given. */
package io.ralraro.stub

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.NoBodyValue
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.logger
import io.ralraro.mock.ScenarioStub
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.test.LegacyHttpClient
import io.ralraro.test.TestResultRecord
import java.util.concurrent.CopyOnWriteArrayList

class HttpStub(
    private val featureStubs: List<Pair<Feature, List<ScenarioStub>>>,
    val host: String,
    val port: Int,
    private val config: RalraroConfig,
    private val strictMode: Boolean = false,
    private val requestHandlers: List<RequestHandler> = emptyList(),
    private val stateful: HttpStubHandler.Stateful? = null,
    private val delayInMilliseconds: Long? = null,
    private val listeners: List<MockEventListener> = emptyList(),
) : ContractStub {
    private val features = featureStubs.map { it.first }
    private val records = CopyOnWriteArrayList<TestResultRecord>()
    override val client = LegacyHttpClient(endPointFromHostAndPort(host, port, null))

    private val engine = embeddedServer(Netty, port = port, host = host) {
        intercept(ApplicationCallPipeline.Call) {
            val log = HttpLogMessage()
            val response = try {
                val request = ktorHttpRequestToHttpRequest(call)
                log.addRequestWithCurrentTime(request)
                answer(request)
            } catch (e: CouldNotParseRequest) {
                HttpStubResponse(badRequest("Could not parse request: ${e.message}"))
            } catch (e: Throwable) {
                HttpStubResponse(internalServerError(e.message ?: e.javaClass.name))
            }
            log.addResponse(response)
            logger.log(log)
            respondToKtorHttpResponse(call, response.response, response.delayInMilliSeconds ?: delayInMilliseconds)
            finish()
        }
    }

    fun start(): HttpStub = apply { engine.start(wait = false) }

    /** The exchanges served so far. */
    fun records(): List<TestResultRecord> = records.toList()

    /** The response to a request, recorded and reported. */
    fun answer(request: HttpRequest): HttpStubResponse {
        val requestTime = System.currentTimeMillis()
        requestHandlers.firstNotNullOfOrNull { it.handleRequest(request) }?.let { return it }
        val (response, result, example) = respond(request)
        val status = response.response.status
        val verdict = if (result.isSuccess() && status < 400) TestResult.Success else TestResult.Failed
        records += TestResultRecord(request.path ?: "/", request.method ?: "", status, verdict, request, response.response, response.scenario,
            example, response.feature?.specification ?: response.contractPath.ifEmpty { null })
        val event = MockEvent(request, requestTime, response.response, System.currentTimeMillis(), response.scenario, example, result)
        MockEventListener.notifyAll(event)
        listeners.forEach { runCatching { it.onRespond(event) } }
        return response
    }

    private fun respond(request: HttpRequest): Triple<HttpStubResponse, Result, String?> {
        stateful?.let { handler ->
            return when (val found = handler.stubResponseFor(request)) {
                is FoundStubbedResponse -> Triple(found.response, Result.Success(), null)
                is NotStubbed -> Triple(found.response, found.result, null)
            }
        }
        featureStubs.forEach { (feature, stubs) ->
            // A partial example states its exchange in partial.
            stubs.firstOrNull { matchesExample((it.partial ?: it).request, request) }?.let { stub ->
                val exchange = stub.partial ?: stub
                val scenario = feature.scenarios.firstOrNull { it.matchesPathStructureAndMethod(request) && it.status == exchange.response.status }
                return Triple(HttpStubResponse(exchange.response, contractPath = feature.path, feature = feature, scenario = scenario), Result.Success(), stub.nameOrFileName)
            }
        }
        if (strictMode) {
            val message = "STRICT MODE ON\n\nNo example matched ${request.method} ${request.path}"
            return Triple(HttpStubResponse(badRequest(message)), Result.Failure(message), null)
        }
        return when (val found = fakeHttpResponse(features, request, config)) {
            is FoundStubbedResponse -> {
                val example = found.response.scenario?.examples?.firstOrNull { it.scenarioStub?.response == found.response.response }?.name
                Triple(found.response, Result.Success(), example)
            }
            is NotStubbed -> Triple(found.response, found.result, null)
        }
    }

    /** The example's method, path, query parameters and headers are all in the request, and its body, if any, equals the request's. */
    private fun matchesExample(example: HttpRequest, request: HttpRequest): Boolean =
        example.method.equals(request.method, ignoreCase = true) && example.path == request.path &&
            request.queryParams.paramPairs.containsAll(example.queryParams.paramPairs) &&
            example.headers.filterKeys { !it.equals("Content-Type", true) }.all { (name, value) -> request.headers.getCaseInsensitive(name)?.value == value } &&
            (example.body == NoBodyValue || example.body == request.body) && request.formFields.entries.containsAll(example.formFields.entries)

    override fun setExpectation(json: String) {
        throw UnsupportedOperationException("Expectations are set through example files")
    }

    override fun close() = engine.stop(200, 1000)
}
