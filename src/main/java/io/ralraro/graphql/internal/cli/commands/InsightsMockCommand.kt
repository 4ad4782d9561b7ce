/*
 * The GraphQL mock: serves the GraphQL specifications given (else the GraphQL stub contracts of the config) at
 * POST /graphql, each on the host and port of its mock config, else --host and --port; specifications that share an
 * address share one server, each with its own schema: a request goes to the first whose schema accepts it, and runs
 * there as MockWiring wires it: answered from a matching example, else with generated values; a request no schema
 * accepts gets the first one's GraphQL errors. Serves until closed.
 */
package io.ralraro.graphql.internal.cli.commands

import com.fasterxml.jackson.databind.ObjectMapper
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.ParseAndValidate
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.ServerOrigin
import io.ralraro.core.config.v3.components.runOptions.GraphQLSdlMockConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.graphql.config.GraphQLMockOriginExtractor
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.internal.GraphQLContractFiles
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.graphql.internal.spec.MockWiring
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.model.SpecType
import io.ralraro.stub.RalraroMockRunner
import kotlinx.coroutines.future.await
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * call starts every server and then blocks until close; checkReadiness lets a caller wait until
 * all servers are listening, or fails if start threw or the mock was closed first.
 */
@Command(name = "mock", mixinStandardHelpOptions = true, description = ["Start a GraphQL mock server from GraphQL SDL files"])
class InsightsMockCommand(
    @field:Mixin val options: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
) : RalraroMockRunner {
    @Parameters(description = ["GraphQL specification files"])
    var specPaths: List<String> = emptyList()

    @Option(names = ["--host"], description = ["Host to listen on (default: 0.0.0.0)"])
    var host: String = "0.0.0.0"

    @Option(names = ["--port"], description = ["Port to listen on (default: 9000)"])
    var port: Int = 9000

    /**
     * Read at construction; applyConfigFilePath may replace it before call.
     */
    private var configFilePath: String = getConfigFilePath()
    /**
     * Every engine started so far, so close can stop those already running when start fails
     * partway through.
     */
    private val servers = CopyOnWriteArrayList<ApplicationEngine>()
    /**
     * Completing a future that is already complete does nothing, so a close after a successful
     * start leaves ready successful.
     */
    private val ready = CompletableFuture<Unit>()
    /**
     * close counts this down once, which releases the wait in call.
     */
    private val stopped = CountDownLatch(1)
    private val mapper = ObjectMapper()
    private val originExtractor = GraphQLMockOriginExtractor()

    /**
     * A null path keeps the default.
     */
    fun applyConfigFilePath(path: String?) {
        if (path != null) configFilePath = path
    }

    override fun call(): Int {
        try {
            start()
        } catch (e: Exception) {
            // Fails ready so a waiting checkReadiness throws; close then stops the servers of
            // groups that started earlier.
            ready.completeExceptionally(e)
            logger.log(e, "Could not start the GraphQL mock")
            close()
            return 1
        }
        // use releases the shutdown registration once the wait ends.
        shutdownRegistrar.register(ShutdownTask("graphql-mock", CoreShutdownIntent.GENERAL) { close() }).use { stopped.await() }
        return 0
    }

    private fun start() {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        // Paths given on the command line win over the config's stub contracts; only GraphQL SDL
        // paths are kept.
        val specs = specPaths.ifEmpty { contractStubPaths(configFilePath).map { it.path } }.filter(GraphQLContractFiles::isGraphQLSpecPath)
        // Thrown to call, which then returns 1.
        if (specs.isEmpty()) throw ContractException("No GraphQL specification to mock")
        // Specs are grouped by their host and port pair; e.g. two specs with no origin in the
        // config both get (--host, --port) and share one server, and an origin that lacks a host
        // takes --host.
        specs.groupBy { spec -> originOf(config, spec).let { (it?.host ?: host) to (it?.port ?: port) } }.forEach { (address, group) ->
            val graphQLs = group.map { spec ->
                val feature = FeatureLoader.load(spec).toFeature(config)
                // The spec's inline named stubs become the examples MockWiring answers from.
                val wiring = MockWiring(feature.inlineNamedStubs.map { GraphQLExample.fromStub(it.stub) })
                // Each spec gets its own GraphQL instance, built from its own SDL.
                GraphQL.newGraphQL(FeatureLoader.schemaOf(listOf(feature.specification.orEmpty()), wiring)).build()
            }
            // start(wait = false) returns at once, so the next group can start.
            servers += embeddedServer(Netty, host = address.first, port = address.second) {
                routing {
                    post("/graphql") {
                        val (status, body) = answer(graphQLs, call.receiveText())
                        call.respondText(body, ContentType.Application.Json, status)
                    }
                }
            }.start(wait = false)
            logger.log("GraphQL mock of ${group.joinToString()} is listening on ${consolePrintableURL(address.first, address.second)}/graphql")
        }
        // Completed only after every group is listening.
        ready.complete(Unit)
    }

    // The spec's own mock origin from the config, else the protocol's.
    private fun originOf(config: RalraroConfig, spec: String): ServerOrigin? {
        // With no stub config for the spec, null makes the caller use the command's host and port.
        val specConfig = config.stubConfigFor(File(spec), SpecType.GRAPHQL) ?: return null
        // The spec's own override comes first; the protocol-wide mock config is the fallback.
        return specConfig.spec?.let(originExtractor::extractOverrideNetworkOrigin)
            ?: specConfig.config?.let { originExtractor.extractGlobalNetworkOrigin(GraphQLSdlMockConfig(it)) }
    }

    private fun answer(graphQLs: List<GraphQL>, body: String): Pair<HttpStatusCode, String> {
        // A body that isn't a JSON object gives null and ends in the 400 below.
        val request = runCatching { mapper.readValue(body, Map::class.java) }.getOrNull()
        val query = request?.get("query") as? String
            ?: return HttpStatusCode.BadRequest to mapper.writeValueAsString(mapOf("errors" to listOf(mapOf("message" to "Expected a JSON body with a query"))))
        // Variable keys are turned into strings, and missing variables give an empty map.
        val variables = (request["variables"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()
        val input = ExecutionInput.newExecutionInput(query).variables(variables).operationName(request["operationName"] as? String).build()
        // If no schema parses and validates the request, the first schema runs it and reports its
        // errors, still with status 200.
        val graphQL = graphQLs.firstOrNull { !ParseAndValidate.parseAndValidate(it.graphQLSchema, input).isFailure } ?: graphQLs.first()
        return HttpStatusCode.OK to mapper.writeValueAsString(graphQL.execute(input).toSpecification())
    }

    override suspend fun checkReadiness() = ready.await()

    override fun close() {
        // Waits up to 100 ms for calls in flight, and at most 1000 ms in all.
        servers.forEach { it.stop(100, 1000) }
        servers.clear()
        ready.completeExceptionally(IllegalStateException("The GraphQL mock was closed"))
        // Lets the blocked call return 0.
        stopped.countDown()
    }
}
