/*
 * Starts a stateful virtual service and keeps the calling thread blocked until shutdown. Picocli
 * options, or their defaults, supply host, port, specs, examples and log settings, and any value
 * set in the Ralraro config overrides them. start() first checks that the referenced paths exist
 * and registers a shutdown hook, then loads stubs, builds and starts a StubServer, and waits on a
 * latch. The shutdown hook releases that latch and stops the server.
 */
package io.ralraro.openapi.internal.application.watch

import application.StubLoaderEngine
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Configuration
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.enterprise.internal.register
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.internal.RalraroConfigLoader
import io.ralraro.openapi.internal.stateful.StubServer
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import picocli.CommandLine

@CommandLine.Command(
    name = "virtual-service",
    mixinStandardHelpOptions = true,
    description = ["Start a stateful virtual service with contract"],
    hidden = true
)
@Category("OpenAPI")
class VirtualServiceCommand(
    private val stubLoaderEngine: StubLoaderEngine = StubLoaderEngine(),
    private var server: StubServer? = null,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
) : Callable<Any> {
    @CommandLine.Option(
        names = ["--host"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Host for the virtual service"],
        hidden = true,
        defaultValue = "0.0.0.0"
    )
    var host: String = "0.0.0.0"

    @CommandLine.Option(
        names = ["--port"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Port for the virtual service"],
        hidden = true,
        defaultValue = "9000"
    )
    /**
     * When picocli parses arguments it applies the "9000" default. An instance built without
     * parsing keeps port 0 unless the config supplies a port.
     */
    var port: Int = 0

    @CommandLine.Option(
        names = ["--examples"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directories containing JSON examples"],
        hidden = true,
    )
    var examples: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--spec-file"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Paths to OpenAPI specs"],
        hidden = true,
    )
    var specFiles: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--specs-dir"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Path to the directory containing OpenAPI specs"],
        hidden = true,
    )
    var specsDir: File? = null

    @CommandLine.Option(
        names = ["--logs-dir"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directory where logs will be stored"],
        hidden = true,
    )
    var logsDir: File? = null

    @CommandLine.Option(
        names = ["--log-mode"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Log mode for the virtual service. Valid values: \${COMPLETION-CANDIDATES}"],
        hidden = true,
        defaultValue = "ALL"
    )
    var logMode: VSLogMode = VSLogMode.ALL

    /**
     * startServer() blocks on this latch after the server starts. Only stopServer() counts it
     * down, so a single count releases the waiting thread.
     */
    private val stopLatch = CountDownLatch(1)

    /**
     * Validation and shutdown registration must come first. exitIfAnyDoNotExist can end the run
     * before a server exists, and the hook must be in place before startServer() blocks.
     */
    fun start() {
        validateAndRegisterShutdown()
        startServer()
    }

    private fun validateAndRegisterShutdown() {
        // When specsDir is set, only that directory is checked and individual spec paths are
        // skipped. Otherwise the paths from resolveSpecPaths() are checked.
        specsDir?.let { exitIfAnyDoNotExist("The following specification directory does not exist", listOf(it.canonicalFile.absolutePath)) }
            ?: exitIfAnyDoNotExist("The following specifications do not exist", resolveSpecPaths())
        logsDir?.let { exitIfAnyDoNotExist("The provided log directory does not exist", listOf(it.canonicalFile.absolutePath)) }

        shutdownRegistrar.register("enterprise.openapi.virtual-service", CoreShutdownIntent.PREPARE_DATA) {
            stopServerSafely()
        }
    }

    private fun resolveSpecPaths(): List<String> {
        // Explicit spec files win here. The config file's stub paths are used only when no
        // --spec-file was given and the config file exists.
        return if (specFiles.isEmpty() && File(Configuration.configFilePath).exists()) {
            contractStubPaths(Configuration.configFilePath).map { it.path }
        } else {
            specFiles
        }
    }

    private fun resolveContractPaths(): List<ContractPathData> {
        // Unlike resolveSpecPaths(), an existing config file takes priority even when spec files
        // were passed. Each CLI spec file becomes a ContractPathData with an empty first argument.
        return if (File(Configuration.configFilePath).exists()) {
            contractFilePathsFrom(Configuration.configFilePath, ".ralraro") { source -> source.stubContracts }
        } else specFiles.map { ContractPathData("", it) }
    }

    private fun startServer() {
        val config = RalraroConfigLoader.loadRalraroConfig()

        // Stubs load under the CLI log mode, not finalLogMode, because the config's log mode is
        // applied only afterwards. A failed or null load gives an empty stub list instead of
        // stopping startup.
        val stubs = runWithLogMode(logMode) { loadStubsSafely().getOrNull() ?: emptyList() }
        // Each final value prefers the config setting and falls back to the CLI option. For
        // example, a config port of 9100 with --port 9000 gives 9100.
        val finalHost = config.getVirtualServiceHost() ?: host
        val finalPort = config.getVirtualServicePort() ?: port
        val finalLogMode = config.getVirtualServiceLogMode() ?: logMode
        val finalSpecsDir = config.getVirtualServiceSpecsDirPath()?.let(::File) ?: specsDir
        val finalLogsDir = config.getVirtualServiceLogsDirPath()?.let(::File) ?: logsDir
        val finalSpecFiles = config.getVirtualServiceSpecs() ?: specFiles

        server = StubServer(
            finalHost,
            finalPort,
            stubs,
            finalSpecsDir,
            finalSpecFiles,
            finalLogsDir,
            finalLogMode,
        ).apply { start() }

        runWithLogMode(finalLogMode) { logServerRunning(finalHost, finalPort) }
        // The thread stays blocked here until stopServer() counts the latch down. This is why
        // call() returns only after shutdown.
        stopLatch.await()
    }

    private fun stopServer() {
        // The latch is released before server?.stop(), so the blocked start thread can return
        // while the server is still stopping.
        stopLatch.countDown()
        logger.log("Shutting down the virtual service..")
        server?.stop()
        logger.log("The virtual service is shut down.")
    }

    private fun stopServerSafely() {
        // Any exception from stopping is swallowed, and the current thread is marked interrupted.
        kotlin.runCatching { stopServer() }.onFailure { Thread.currentThread().interrupt() }
    }

    private fun loadStubsSafely() =
        kotlin.runCatching {
            val contracts = resolveContractPaths()
            // When no contract paths resolve, the engine is not called and the result is an empty
            // list.
            if (contracts.isEmpty()) emptyList()
            else stubLoaderEngine.loadStubs(
                contracts,
                examples,
                Configuration.configFilePath,
                false
            ).takeUnless { specsDir != null }
        }.onFailure {
            consoleLog(it, "Error while loading stubs for the server")
        }

    private fun logServerRunning(host: String, port: Int) {
        logger.log("Virtual service is running on ${consolePrintableURL(host, port)}. Ctrl + C to stop.")
    }

    override fun call(): Any {
        // start() returns Unit, so callers of call() always receive Unit.
        return start()
    }

    companion object LogModeRunner {
        /**
         * Runs a given block of code with a specific logging mode.
         * Info logging is suppressed while the block runs unless the mode is `VSLogMode.ALL`, and is re-enabled afterwards.
         */
        fun <T> runWithLogMode(logMode: VSLogMode, action: () -> T): T {
            if (logMode != VSLogMode.ALL)
                logger.disableInfoLogging()

            try {
                return action()
            } finally {
                // Info logging is re-enabled even when the mode was ALL or the action threw an
                // exception. Any earlier disabled state is therefore not restored.
                logger.enableInfoLogging()
            }
        }
    }
}
