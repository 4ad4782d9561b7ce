/*
 * The studio's AsyncAPI mocks. POST /mock/async/start {"specFile"} starts a mock of the spec from its
 * examples session's mock set, on in-memory brokers at the servers the spec declares; every message
 * the mock handles reaches the session channel named by the returned mockId through
 * AsyncMockListener2, one row per operation and reply of the spec. POST /mock/async/stop {"mockId"}
 * stops it and ends its channel.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.client.hostAndPort
import io.ralraro.async.internal.mock.broker.InMemoryBrokerFactory
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.examples.ExamplesSession
import io.ralraro.studio.internal.core.studio.proxy.resolveSpecFile
import io.ralraro.studio.internal.core.studio.session.SessionStore
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AsyncMocks(private val sessions: SessionStore, private val options: RalraroConfig) : AutoCloseable {
    private val running = ConcurrentHashMap<String, Pair<AsyncMock, AsyncMockListener2>>()
    private val count = AtomicInteger()

    fun start(specFile: File): String {
        val mockSet = ExamplesSession(specFile).mockSet
        val specification = mockSet.specification
        val operations = specification.operations().flatMap { listOfNotNull(it.spec, it.reply) }
        val rows = operations.map { DataRepresentation.AsyncApiDataRepresentation(it.channelName, it.action.value, it.name) }
        val mockId = "async-mock-${count.incrementAndGet()}"
        val listener = AsyncMockListener2(mockId, sessions, DataMatcher(rows), mockId)
        val brokers = operations.flatMap { specification.serversFor(it.channelName) }.distinct().map { server ->
            val (host, port) = hostAndPort(server.host)
            InMemoryBrokerFactory.create(server.protocol, host, listOf(port), null)
        }
        val mock = AsyncMock.create(listOf(mockSet), ExecutionMode.MOCK, options, listeners = listOf(listener))
        running[mockId] = AsyncMock.startWithInMemoryBrokers(mock, brokers, Properties()) to listener
        return mockId
    }

    fun stop(mockId: String): Boolean {
        val (mock, listener) = running.remove(mockId) ?: return false
        mock.stop(false)
        listener.stop()
        return true
    }

    override fun close() = running.keys.forEach { stop(it) }
}

data class MockStartRequest(val specFile: String)

data class MockStopRequest(val mockId: String)

/** POST /start {"specFile"} answers {"mockId"}; POST /stop {"mockId"} stops that mock, 400 when none runs under it. */
fun Route.registerMockRoutes(start: (File) -> String, stop: (String) -> Boolean) {
    post("/start") {
        val specFile = resolveSpecFile(File(call.receive<MockStartRequest>().specFile)).unwrapOrContractException()
        call.respond(mapOf("mockId" to start(specFile)))
    }

    post("/stop") {
        val mockId = call.receive<MockStopRequest>().mockId
        if (stop(mockId)) call.respond(mapOf("stopped" to mockId))
        else call.respond(HttpStatusCode.BadRequest, mapOf("message" to "No mock $mockId is running"))
    }
}
