/*
 * Serves loaded Arazzo mock specs. start puts one HTTP mock on the host and port of each base URL
 * the OpenAPI steps call. Each mock serves the source descriptions of those steps, answering a
 * request first from the steps' generated examples and else from the specification, and tells
 * every spec's MockHookDispatcher of each exchange; that dispatcher reports to the listeners and,
 * through a FlowMockDispatcher, draws the flow. Endpoints are checked for clashes before any mock starts.
 * Steps of other protocols are not served, which start logs.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.internal.examples.StepExample
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.stub.HttpStub
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

internal class Runner(
    private val specs: List<LoadedArazzoMockSpec>,
    private val listeners: List<WorkFlowMockHook>,
    private val shutdownRegistrar: ShutdownRegistrar,
) : Closeable {
    private val servers = CopyOnWriteArrayList<HttpStub>()
    private var registration: ShutdownRegistration? = null

    fun start() {
        val dispatchers = specs.map { spec -> MockHookDispatcher(spec.feature, listeners + FlowMockDispatcher(spec.feature, listeners)) }
        val steps = specs.flatMap { spec -> (spec.feature.steps + spec.feature.dependencies.map { it.workflow }).flatMap { it.steps } }
        steps.filterNot { it is HttpStep || it is WorkflowStep }.forEach { consoleLog("Step ${it.stepId} is not an OpenAPI step and is not served by the arazzo mock") }
        val examples = specs.flatMap { it.examples }.filterIsInstance<StepExample.HttpExample>()
        // A base URL without a port is served on its scheme's default port.
        val bySource = steps.filterIsInstance<HttpStep>().distinct().groupBy { step ->
            URI(step.apiData.loadSpec().baseUrl()).let { url -> url.host to (url.port.takeIf { it != -1 } ?: if (url.scheme == "https") 443 else 80) }
        }
        ListenerConflictDetector.reportConflicts(bySource.keys.map { (host, port) -> MockListenerEndpoint(SourceDescriptionType.OpenApi, host, port) })
        val config = loadRalraroConfigIfAvailableElseDefault()
        try {
            bySource.forEach { (endpoint, sourceSteps) ->
                val (host, port) = endpoint
                val features = sourceSteps.groupBy { it.apiData }.map { (source, stepsOfSource) ->
                    source.loadSpec().feature to examples.filter { it.step in stepsOfSource }.map { it.mockData }
                }
                servers += HttpStub(features, host, port, config, listeners = dispatchers).start()
                consoleLog("Arazzo mock of ${sourceSteps.joinToString { it.stepId }} is listening on http://$host:$port")
            }
        } catch (e: Throwable) {
            close()
            throw e
        }
        registration = shutdownRegistrar.register(ShutdownTask("arazzo-mock", CoreShutdownIntent.GENERAL) { close() })
    }

    fun ready(): Boolean = servers.isNotEmpty() && servers.all { server ->
        runCatching { Socket().use { it.connect(InetSocketAddress(server.host, server.port), 500) } }.isSuccess
    }

    override fun close() {
        servers.forEach { runCatching { it.close() } }
        servers.clear()
        registration?.close()
        registration = null
    }
}
