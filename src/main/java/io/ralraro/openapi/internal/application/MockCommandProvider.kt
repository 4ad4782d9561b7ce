/*
 * Builds picocli stub commands for the OpenAPI mock and wires each one with request handlers that
 * read the command's test-result records. When a recognised server type is set,
 * createMockRunnerWithArguments parses port, host and data, writes an overriding mock config into
 * a temporary directory and keeps it in tempConfigFile. start then points
 * Configuration at that file, and close deletes its directory. With no usable server type, or with
 * direct contracts in stateless mode, a plain stub command is built from the given config path.
 */
package io.ralraro.openapi.internal.application

import application.StubCommand
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Configuration
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.openapi.internal.mock.request.handlers.FallbackRequestHandler
import io.ralraro.openapi.internal.mock.request.handlers.TestResultRequestHandler
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.TestResultRecord
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

/**
 * Every StubCommand built here receives the same strictMode and insights report options.
 */
class MockCommandProvider(private val options: InsightsReportOptionsWithConfig, val strictMode: Boolean = false) : MockCommand, MockCommandSupport {
    @CommandLine.Option(
        names = ["--server-type"],
        description = ["OpenAPI mock type. Defaults to configured type or stateless for direct contracts."],
        paramLabel = "<stateful|stateless>"
    )
    /**
     * Null means no override; createMockRunnerWithArguments, resolveArguments and
     * runWithArguments all read it.
     */
    var serverType: String? = null
    /**
     * Set only after the temporary config is written; its parent directory is the temporary
     * directory that close removes.
     */
    private var tempConfigFile: File? = null

    override fun createCommandLine(): CommandLine = CommandLine(createStubCommand())

    /**
     * Each call builds a fresh command line and returns picocli's exit code.
     */
    override fun toCallable(arguments: List<String>): Callable<Int> = Callable { executeStub(this, arguments) }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        createStubCommand(configFilePath, shutdownRegistrar)

    override fun createMockRunnerWithArguments(
        configFilePath: String?,
        positionalArguments: List<String>,
        otherArguments: List<String>,
        shutdownRegistrar: ShutdownRegistrar
    ): RalraroMockRunner {
        val specArguments = super<MockCommandSupport>.filterPositionalArguments(positionalArguments, otherArguments)
        // An unset or unrecognised server type leaves the config path untouched.
        val raw = serverType ?: return createStubCommand(configFilePath, shutdownRegistrar)
        val type = ServerType.fromValue(raw) ?: return createStubCommand(configFilePath, shutdownRegistrar)
        // Leading arguments that are not options are direct contract paths
        val specifications = specArguments.takeWhile { !it.startsWith("--") }

        // Stateless with direct contracts returns the plain stub command, and no temporary config
        // is written.
        if (specifications.isNotEmpty() && type == ServerType.STATELESS) {
            return createStubCommand(configFilePath, shutdownRegistrar)
        }

        val stubOptions = MockOptions()
        // Unmatched arguments are allowed, so contract paths and other options do not fail
        // parsing. For example, ["a.yaml", "--port", "9000"] gives specifications ["a.yaml"] and
        // port 9000.
        CommandLine(stubOptions).setUnmatchedArgumentsAllowed(true).parseArgs(*specArguments.toTypedArray())

        // The existing config file is only used as a base when no contract paths were given directly
        val rawConfigFile = configFilePath?.let(::File)?.takeIf { specifications.isEmpty() && it.isFile }
        require(specifications.isNotEmpty() || rawConfigFile != null) {
            "--server-type requires direct contract paths or an existing config file."
        }

        // When an existing config file is used, the canonical parent of that file is passed as the
        // base for the temporary directory; otherwise null is passed.
        val tempDir = OpenApiMockConfigOverride.createTempMockDirectory(rawConfigFile?.canonicalFile?.parentFile)
        // If writing fails, the temporary directory is removed before tempConfigFile is ever set,
        // so close has nothing stale to act on.
        val mockConfig = try {
            OpenApiMockConfigOverride(type, specifications, stubOptions.port, stubOptions.host, stubOptions.data)
                .writeMockConfig(tempDir, rawConfigFile)
        } catch (exception: Throwable) {
            tempDir.deleteRecursively()
            throw exception
        }
        try {
            tempConfigFile = mockConfig
            return createStubCommand(mockConfig.path, shutdownRegistrar)
        } catch (exception: Throwable) {
            // Clearing the field first stops close from deleting a directory that has already been
            // removed here.
            tempConfigFile = null
            tempDir.deleteRecursively()
            throw exception
        }
    }

    /**
     * Under stateful with direct contracts, the leading contract paths are dropped. For example,
     * ["a.yaml", "--port=9000"] becomes ["--port=9000"]. Other cases keep every argument.
     */
    override fun resolveArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> {
        val specArguments = super<MockCommandSupport>.filterPositionalArguments(positionalArguments, otherArguments)
        val specifications = specArguments.takeWhile { !it.startsWith("--") }
        val type = serverType?.let { ServerType.fromValue(it) }
        return if (type == ServerType.STATEFUL && specifications.isNotEmpty()) specArguments.drop(specifications.size) else specArguments
    }

    override fun runWithArguments(configFilePath: String, positionalArguments: List<String>, otherArguments: List<String>) {
        val raw = serverType ?: return
        ServerType.fromValue(raw)
        val rawConfigFile = File(configFilePath).takeIf { it.isFile }
        // Unlike createMockRunnerWithArguments, this check counts any positional argument, not
        // only leading ones that are not options.
        require(positionalArguments.isNotEmpty() || rawConfigFile != null) {
            "--server-type requires direct contract paths or an existing config file."
        }
    }

    override fun start() {
        // Takes effect only after createMockRunnerWithArguments has written a temporary config;
        // otherwise it does nothing.
        tempConfigFile?.let { Configuration.setConfigFilePath(it.path) }
    }

    override fun close() {
        tempConfigFile?.parentFile?.deleteRecursively()
        tempConfigFile = null
    }

    private fun executeStub(provider: MockCommandProvider, arguments: List<String>): Int {
        val commandLine = provider.createCommandLine().setUnmatchedArgumentsAllowed(true)
        return commandLine.execute(*arguments.toTypedArray())
    }

    fun createStubCommand(
        configFilePath: String? = null,
        shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
    ): StubCommand {
        val stubCommand = StubCommand(
            shutdownRegistrar = shutdownRegistrar,
            strictMode = strictMode,
            insightsReportOptions = options
        )
        // A null path leaves StubCommand's own default config path in place.
        if (configFilePath != null) stubCommand.ralraroConfigPath = configFilePath
        // The lambda reads the records when a request arrives, not when the command is built. The
        // test-result handler is listed before the fallback handler.
        stubCommand.requestHandlers = HandlerFactory.createRequestHandlers { stubCommand.ctrfTestResultRecords() }

        return stubCommand
    }

    companion object HandlerFactory {
        /**
         * For example, "stateful" gives ["--server-type=stateful"], and null gives an empty list.
         */
        fun serverTypeArguments(serverType: String?): List<String> = serverType?.let { listOf("--server-type=$it") }.orEmpty()

        fun createRequestHandlers(getRecords: () -> List<TestResultRecord>): List<RequestHandler> = listOf(
            createTestResultHandler(getRecords),
            createFallbackHandler(getRecords)
        )

        fun createTestResultHandler(getRecords: () -> List<TestResultRecord>): RequestHandler =
            TestResultRequestHandler(getRecords)

        fun createFallbackHandler(getRecords: () -> List<TestResultRecord>): RequestHandler =
            FallbackRequestHandler(getRecords)
    }

    /**
     * Fields keep null or an empty list when their option is absent from the arguments.
     */
    private class MockOptions {
        @CommandLine.Option(names = ["--port"])
        var port: Int? = null
        @CommandLine.Option(names = ["--host"])
        var host: String? = null
        @CommandLine.Option(names = ["--data"])
        var data: List<String> = emptyList()
    }
}
