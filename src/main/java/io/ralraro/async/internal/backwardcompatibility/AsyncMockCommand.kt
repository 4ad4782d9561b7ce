/*
 * Runs the async "mock" command: it loads the Ralraro config, builds async specifications, may
 * start in-memory brokers, and keeps an AsyncMock running until the thread is interrupted.
 * startMockServer sets system properties, creates the mock and registers a close hook with the
 * shutdown registrar, then sleeps. Both an interrupt and a startup failure end in close().
 * checkReadiness runs separately: it polls the volatile mock and startupError fields, then probes
 * each in-memory broker port and the API server port. Teardown goes through OneShotClose, which is
 * built on lock and wraps stopMockAndDeleteTempDir.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.async.internal.client.config.InMemoryBrokerConfig
import io.ralraro.async.internal.client.config.InMemoryBrokerConfigResolver
import io.ralraro.async.internal.mock.broker.InMemoryBroker
import io.ralraro.async.internal.mock.broker.InMemoryBrokerFactory
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFileName
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.AgentConsoleLogger
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.internal.registerCloseable
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import picocli.CommandLine

@CommandLine.Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start mock server for async messaging protocols"]
)
class AsyncMockCommand(
    private val reportOptions: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val agentMode: Boolean = false,
) : RalraroMockRunner {
    /**
     * Has no picocli option. When null, startMockServer falls back to getConfigFileName(), but
     * checkReadiness passes it to the config loader as it stands.
     */
    var configFileName: String? = null

    @CommandLine.Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    @CommandLine.Option(names = ["--host"], required = false, description = ["Host for in-memory broker (default: localhost)"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], required = false, description = ["Port for in-memory broker (default depends on protocol: Kafka=9092, SQS=9324, etc.)"])
    var port: Int? = null

    @CommandLine.Option(names = ["--log-dir"], required = false, description = ["Directory for in-memory broker logs; typed servers use endpoint-specific subdirectories"])
    var logDir: String? = null

    @CommandLine.Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    private val executionMode = ExecutionMode.MOCK

    /**
     * Volatile because checkReadiness reads these fields from another thread while startMockServer
     * writes them.
     */
    @Volatile private var mock: AsyncMock? = null
    @Volatile private var startupError: Throwable? = null
    /**
     * Stays empty until createAsyncMock resolves it. checkReadiness reads it only after mock is
     * non-null, and mock is assigned after createAsyncMock has set this list.
     */
    private var inMemoryBrokerConfigs: List<InMemoryBrokerConfig> = emptyList()
    /**
     * Set only when a temporary broker log directory was created; teardown deletes it and resets
     * the field to null.
     */
    private var tempBrokerLogDir: File? = null
    private val lock = Object()
    private var shutdownRegistration: ShutdownRegistration? = null
    private val oneShotClose = OneShotClose(lock) { stopMockAndDeleteTempDir() }

    override fun call(): Int = startMockServer()

    fun startMockServer(): Int {
        // The type check keeps the logger from being wrapped a second time if the command is
        // started again in agent mode.
        if (agentMode && logger !is AgentConsoleLogger) {
            logger = AgentConsoleLogger(logger)
        }

        try {
            consoleLogWithTag("Initializing AsyncMock...", executionMode)

            val resolvedConfigFileName = configFileName ?: getConfigFileName()
            val config = loadRalraroConfigIfAvailableElseDefault(resolvedConfigFileName)
            applySystemProperties(config)

            val specs = stubSpecExecutionInfos(resolvedConfigFileName)
            // The ContractException is caught by the Throwable handler below, so an empty spec
            // list makes the command return 1.
            if (specs.isEmpty()) {
                throw ContractException("${executionMode.tag()} No spec files provided or found. Exiting...")
            }

            mock = createAsyncMock(specs, config)

            // Registered only after the mock exists, so a shutdown through the registrar runs the
            // same oneShotClose teardown that close() uses.
            shutdownRegistration = shutdownRegistrar.registerCloseable(
                "enterprise.mock.async.command",
                CoreShutdownIntent.PREPARE_DATA,
                oneShotClose,
            )
            // Keep the command alive until interrupted
            while (true) {
                // The loop never ends normally; it is left only through InterruptedException or
                // another throwable.
                Thread.sleep(1000)
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers can still see it. The method then returns 0
            // after the finally block runs.
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            // Recorded so that checkReadiness rethrows this error at once instead of waiting for
            // its timeout.
            startupError = e
            consoleLogWithTag("Some error occurred while starting mock server:" + newLine + e.message, executionMode)
            e.printStackTrace()
            return 1
        } finally {
            // Runs on every exit path, including return 1, so a partly started mock and its temp
            // directory are torn down.
            close()
        }

        return 0
    }

    override fun close() {
        // Deregisters first and nulls the field, so a second close() does not close the
        // registration again.
        shutdownRegistration?.close()
        shutdownRegistration = null
        oneShotClose.close()
    }

    private fun stopMockAndDeleteTempDir() {
        try {
            mock?.stop()
        } finally {
            mock = null
            tempBrokerLogDir?.let { directory ->
                if (!directory.deleteRecursively()) {
                    debugLogWithTag("Could not remove temporary broker log directory '${directory.path}'.", executionMode)
                }
            }
            tempBrokerLogDir = null
        }
    }

    private fun applySystemProperties(config: RalraroConfig) {
        overlayFile?.let { file ->
            System.setProperty("RALRARO_OVERLAY_FILE", file.absolutePath)
        }
        // Entries from config take priority and are joined with commas, so ["a","b"] becomes
        // "a,b". Only when config lists none is --examples used, otherwise an empty value is set.
        val convertedExamplesDir = config.examples.joinToString(",").ifEmpty { examplesDir ?: "" }
        System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", convertedExamplesDir)
        logExamplesDir()
    }

    private fun createAsyncMock(specs: List<SpecExecutionInfo>, config: RalraroConfig): AsyncMock {
        val specifications = specs.map { specInfo ->
            AsyncSpecification.create(specInfo, specInfo.mockSpecificationMode(executionMode), config)
        }
        val asyncMockConfigs = specifications.map { specification -> AsyncMockConfig.from(config, specification) }
        warnOnLegacyBrokerConfig(asyncMockConfigs)
        val mockSpecifications = specifications.map(AsyncSpecification::toMockSpec)

        // Gets a no-op registrar, so shutdown of this mock is handled by the command's own
        // registration rather than by the base mock.
        val baseMock = AsyncMock.create(mockSpecifications, ExecutionMode.MOCK, config, reportOptions = reportOptions, shutdownRegistrar = NoOpShutdownRegistrar)

        // A temporary log directory is needed when an in-memory broker may run without an explicit log directory
        val shouldCreateTempBrokerLogDir = port != null || asyncMockConfigs.any { brokerConfig ->
            brokerConfig.servers.any { server -> server.type == BrokerType.IN_MEMORY } ||
                brokerConfig.inMemoryBroker?.logDir == null && brokerConfig.inMemoryBroker != null
        }
        // Because && binds tighter than ||, a temp directory is needed when --port is given, when
        // any config has an in-memory server, or when an inMemoryBroker section lacks a logDir.
        // Example: with no --log-dir and --port 9092, a directory is created and passed as
        // temporaryLogDir. With --log-dir set, none is ever created.
        val temporaryLogDir = if (logDir == null && shouldCreateTempBrokerLogDir) {
            Files.createTempDirectory("ralraro-async-broker-").toFile().also { tempBrokerLogDir = it }
        } else {
            null
        }
        // Combines the CLI overrides with each config. The resulting list decides which brokers
        // start and which ports checkReadiness probes.
        inMemoryBrokerConfigs = InMemoryBrokerConfigResolver.resolve(
            brokerConfigs = asyncMockConfigs,
            hostOption = host,
            portOption = port,
            logDirOption = logDir,
            temporaryLogDir = temporaryLogDir?.path,
        )
        val inMemoryBrokers = startInMemoryBrokers(inMemoryBrokerConfigs)
        // With no in-memory brokers the base mock is started directly against external brokers.
        // Otherwise startWithInMemoryBrokers receives it unstarted, along with empty Properties.
        return if (inMemoryBrokers.isEmpty()) {
            consoleLogWithTag("Using external broker configuration", executionMode)
            baseMock.start()
            baseMock
        } else {
            AsyncMock.startWithInMemoryBrokers(baseMock, inMemoryBrokers, Properties())
        }
    }

    private fun startInMemoryBrokers(configs: List<InMemoryBrokerConfig>): List<InMemoryBroker> {
        // Builds one broker per resolved config, each bound to a single-port list.
        return configs.map { config ->
            consoleLogWithTag("Starting in-memory broker for protocol: ${config.protocol} on ${config.host}:${config.port}", executionMode)
            InMemoryBrokerFactory.create(
                brokerProtocol = config.protocol,
                host = config.host,
                ports = listOf(config.port),
                logDir = config.logDir,
            )
        }
    }

    private fun warnOnLegacyBrokerConfig(configs: List<AsyncMockConfig>) {
        val servedByInMemoryServer = configs.any { config -> config.servers.any { server -> server.type == BrokerType.IN_MEMORY } }
        val legacyInMemoryWithServerConfig = configs.any { config -> config.inMemoryBroker != null && config.servers.any { server -> server.type == BrokerType.IN_MEMORY } }
        // Only logs a message. It warns when a config has both an inMemoryBroker section and an
        // in-memory server, or when in-memory servers exist and --host or --port was given.
        if (legacyInMemoryWithServerConfig || (servedByInMemoryServer && (host != null || port != null))) {
            consoleLogWithTag("Ignoring legacy in-memory broker configuration because servers with type 'in-memory' are configured", executionMode)
        }
    }

    private fun logExamplesDir() {
        // Reads back the property that applySystemProperties has just set.
        val envExamplesDir = System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")
        debugLogWithTag("EXAMPLES_DIR is set as $envExamplesDir", executionMode)
    }

    override suspend fun checkReadiness() {
        val config = loadRalraroConfigIfAvailableElseDefault(configFileName)
        val timeout = config.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)
        // Polls until mock is non-null. A recorded startupError is thrown from inside the poll, so
        // a failed startup surfaces before the timeout.
        waitForNotNull(timeout, name = "Async Mock") {
            startupError?.let { throw it }
            mock
        }
        // Each broker gets its own full timeout, so the total wait can grow with the number of
        // brokers.
        inMemoryBrokerConfigs.forEach { brokerConfig ->
            val connected = waitUntilConnectable(brokerConfig.host, brokerConfig.port, timeout)
            if (!connected) {
                throw TimeoutException("InMemory Broker failed readiness check: ${brokerConfig.host}:${brokerConfig.port}, waited for $timeout")
            }
        }
        val apiServerPort = AsyncMockAPIServer.apiServerPort()
        // The API server port is probed on localhost with the same timeout, after all brokers have
        // answered.
        val isApiServerReady = waitUntilConnectable("localhost", apiServerPort, timeout)
        if (!isApiServerReady) {
            throw TimeoutException("Async API Server failed readiness check: 0.0.0.0:$apiServerPort, waited for $timeout")
        }
    }

}
