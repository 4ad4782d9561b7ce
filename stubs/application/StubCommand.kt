/* Stand-in for the outside library's application package (StubCommand): written from this project's callers, called
 * members only. The `stub` command: serves the contracts given as arguments, or else the dependencies of the config
 * file, on HTTP until closed. Host, port and mock type come from the options, else from the OpenAPI run options of the
 * config (host and port, else its baseUrl; type "stateful-mock" serves through the stateful handler found on the class
 * path), else localhost:9000. */
package application

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.Configuration
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.reporter.model.SpecType
import io.ralraro.stub.HttpStub
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.HttpStubHandlerFactory
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.waitUntilConnectable
import io.ralraro.test.TestResultRecord
import picocli.CommandLine
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.time.Duration.Companion.milliseconds

@CommandLine.Command(name = "stub", mixinStandardHelpOptions = true, description = ["Start a stub server with contract"])
class StubCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val strictMode: Boolean = false,
    private val insightsReportOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
) : RalraroMockRunner {
    @CommandLine.Parameters(arity = "0..*", description = ["Contract file paths"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--data", "--examples"], description = ["Directories of example files"])
    var exampleDirs: List<String> = emptyList()

    @CommandLine.Option(names = ["--host"], description = ["Host for the stub"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], description = ["Port for the stub"])
    var port: Int? = null

    @CommandLine.Option(names = ["--strict"], description = ["Answer only requests that match an example"])
    var strict: Boolean = false

    @CommandLine.Option(names = ["--delay-in-ms"], description = ["Delay before each response, in milliseconds"])
    var delayInMilliseconds: Long? = null

    var ralraroConfigPath: String = Configuration.configFilePath
    var requestHandlers: List<RequestHandler> = emptyList()

    @Volatile private var servers: List<HttpStub>? = null
    @Volatile private var startupError: Throwable? = null
    private val stopped = CountDownLatch(1)
    private var registration: ShutdownRegistration? = null

    fun ctrfTestResultRecords(): List<TestResultRecord> = servers.orEmpty().flatMap { it.records() }

    override fun call(): Int = try {
        start()
        logger.log(servers.orEmpty().joinToString("\n") { "Stub server is running on ${consolePrintableURL(it.host, it.port)}. Ctrl + C to stop." })
        stopped.await()
        0
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        0
    } catch (e: Throwable) {
        startupError = e
        logger.log(e, "Could not start the stub server")
        1
    } finally {
        close()
    }

    /** Loads the contracts and their examples and starts one server per port. */
    fun start(): List<HttpStub> {
        val config = loadRalraroConfigIfAvailableElseDefault(ralraroConfigPath)
        val contracts = contractPaths.map { ContractPathData(".", File(it).canonicalPath, path = it) }
            .ifEmpty { contractStubPaths(ralraroConfigPath) }
        require(contracts.isNotEmpty()) { "No contracts to stub: give contract paths or a config file that lists dependencies" }
        val specConfigs = contracts.associateWith { config.stubConfigFor(File(it.absolutePath), SpecType.OPENAPI) }
        val options = specConfigs.mapValues { it.value?.resolvedConfig().orEmpty() }
        // A specification's own baseUrl is more specific than its protocol's host and port.
        val specUris = specConfigs.mapValues { it.value?.spec?.config.orEmpty().baseUri() }
        val started = contracts.groupBy { port ?: it.port ?: specUris[it]?.port?.takeIf { p -> p > 0 } ?: (options[it]?.get("port") as? Number)?.toInt() ?: options[it]?.baseUri()?.port?.takeIf { p -> p > 0 } ?: 9000 }.map { (serverPort, group) ->
            val runOptions = options[group.first()].orEmpty()
            val featureStubs = StubLoaderEngine().loadStubs(group, exampleDirs + config.examples, ralraroConfigPath, strict || strictMode)
            val stateful = if (runOptions["type"] == RunOptionType.STATEFUL_MOCK.value) {
                HttpStubHandlerFactory.loadStateful(HttpStubHandlerContext(featureStubs.map { it.first }, featureStubs.flatMap { it.second }, ralraroConfigPath))
                    ?: throw IllegalStateException("No stateful mock is available")
            } else null
            HttpStub(featureStubs, host ?: specUris[group.first()]?.host ?: runOptions["host"]?.toString() ?: runOptions.baseUri()?.host ?: "localhost", serverPort, config,
                strict || strictMode || config.getStubStrictMode(File(group.first().absolutePath)) == true, requestHandlers, stateful, delayInMilliseconds).start()
        }
        servers = started
        registration = shutdownRegistrar.register(ShutdownTask("stub.server", CoreShutdownIntent.GENERAL) { close() })
        return started
    }

    /** The mock's baseUrl in the run options, whose host and port it serves on when no host or port is given. */
    private fun Map<String, Any?>.baseUri(): java.net.URI? = (this["baseUrl"] as? String)?.let { runCatching { java.net.URI(it) }.getOrNull() }

    override suspend fun checkReadiness() {
        val timeout = loadRalraroConfigIfAvailableElseDefault(ralraroConfigPath).stubStartTimeoutInMilliseconds.milliseconds
        val deadline = System.currentTimeMillis() + timeout.inWholeMilliseconds
        while (servers == null) {
            startupError?.let { throw it }
            if (System.currentTimeMillis() > deadline) throw java.util.concurrent.TimeoutException("The stub server did not start within $timeout")
            kotlinx.coroutines.delay(100)
        }
        servers.orEmpty().forEach { server ->
            val target = if (server.host == "0.0.0.0") "localhost" else server.host
            if (!waitUntilConnectable(target, server.port, timeout)) throw java.util.concurrent.TimeoutException("The stub on port ${server.port} is not reachable")
        }
    }

    override fun close() {
        registration?.close()
        registration = null
        servers?.forEach { runCatching { it.close() } }
        stopped.countDown()
    }
}
