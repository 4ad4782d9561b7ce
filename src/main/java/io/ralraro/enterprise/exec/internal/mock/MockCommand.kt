/*
 * Runs the mock command. Unmatched arguments are split into contract paths and pass-through
 * options, and every plugin is prepared with both. Each plugin whose contracts or configuration
 * apply gets its own runner and task, which the executor runs. runMocks collects the exit code and
 * always closes plugins and restores the global config path it saw on entry. selectPlugins
 * rebuilds the plugin list when insightsOptions is no longer the object the list was built from.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.Utilities
import io.ralraro.enterprise.exec.internal.LoggingConfigurer
import io.ralraro.enterprise.exec.internal.contracts.ContractTestCommand
import io.ralraro.enterprise.internal.MockCommandPlugin
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import java.io.Closeable
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import picocli.CommandLine

@CommandLine.Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Run ralraro mocks"],
    defaultValueProvider = GitReportDefaultValueProvider::class,
)
/**
 * The defaults supply the lifecycle shutdown registrar, an executor over a five-thread pool and
 * the configured file path. Passing explicitPlugins skips the registry here and in selectPlugins.
 */
class MockCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    @field:CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false) val insightsOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    @field:CommandLine.Mixin val registry: MockProtocolRegistry = MockProtocolRegistry(insightsOptions),
    private val explicitPlugins: List<MockCommandPlugin>? = null,
    private val executor: MockExecutor = ExecutorMockExecutor(Executors.newFixedThreadPool(5), shutdownRegistrar),
    private val defaultConfigPath: String = Configuration.getConfigFilePath(),
) : Closeable, Callable<Int> {
    /**
     * This is a var because selectPlugins may swap in a rebuilt list.
     */
    private var plugins = explicitPlugins ?: registry.plugins
    /**
     * This field records which options object built the current plugins, and selectPlugins
     * compares it by identity.
     */
    private var lastInsightsOptions = insightsOptions

    @CommandLine.Option(names = ["--debug", "--verbose"], description = ["Enable debug logs"])
    var debug: Boolean? = null

    @CommandLine.Unmatched
    var unmatchedArgs: MutableList<String> = mutableListOf()

    private data class MockRunnerRegistration(
        val command: MockCommandPlugin,
        val task: Callable<Int>,
        val runner: RalraroMockRunner,
    )

    companion object {
        fun createPlugins(
            config: InsightsReportOptionsWithConfig,
            strictMode: Boolean = false,
        ): List<MockCommandPlugin> = MockProtocolRegistry(config, strictMode).plugins

        private fun runMock(mock: MockCommand, runner: RalraroMockRunner, args: List<String>): Int =
            mock.createCommandLine(runner).execute(*args.toTypedArray())

        private fun stubContractsOf(source: ContractSource) = source.stubContracts
    }

    override fun call(): Int {
        // The path is set globally before validation and the run: insightsOptions.configPath when
        // it is given, otherwise defaultConfigPath.
        Configuration.setConfigFilePath(resolveConfigPath())
        insightsOptions.validate()
        LoggingConfigurer.configure(debug)
        return runMocks(true)
    }

    private fun resolveConfigPath(): String = insightsOptions.configPath ?: defaultConfigPath

    /**
     * Errors from preparing, selecting or starting are caught, so executor.finish always receives
     * them. They are then rethrown before any exit code is collected, and on either path the
     * plugins are closed and the config path is restored.
     */
    fun runMocks(awaitStop: Boolean): Int {
        var error: Throwable? = null
        val previousConfig = Configuration.getConfigFilePath()
        try {
            val (selectedArgs, pluginArgs) = splitArgs()
            preparePlugins(selectedArgs, pluginArgs)
            val selectedPlugins = selectPlugins(selectedArgs)
            // Each task parses its plugin's arguments onto that plugin's runner through a fresh
            // CommandLine. Runners get NoOpShutdownRegistrar, not the command's registrar.
            val runs = selectedPlugins.map { command ->
                val args = command.resolveArguments(selectedArgs, pluginArgs)
                val runner = command.createMockRunnerWithArguments(resolveConfigPath(), selectedArgs, pluginArgs, NoOpShutdownRegistrar)
                MockRunnerRegistration(command, Callable { runMock(this, runner, args) }, runner)
            }
            // Every selected plugin is started before any task goes to the executor.
            runs.forEach { it.command.start() }
            runs.forEach { executor.runMock(it.task, it.command.commandName, it.runner) }
        } catch (throwable: Throwable) {
            error = throwable
        } finally {
            executor.finish(error)
        }
        try {
            // A caught error takes precedence over the exit code.
            error?.let { throw it }
            return executor.stopAndCollect(awaitStop).code
        } finally {
            // The nested finally restores the config path even if closing a plugin throws.
            try {
                closePlugins()
            } finally {
                Configuration.setConfigFilePath(previousConfig)
            }
        }
    }

    fun selectPlugins(contractPaths: List<String> = emptyList()): List<MockCommandPlugin> {
        // Without explicit plugins, a different insightsOptions object leads to a fresh registry.
        // That registry keeps the OpenAPI server type of the injected registry.
        if (explicitPlugins == null && lastInsightsOptions !== insightsOptions) {
            plugins = MockProtocolRegistry(insightsOptions)
                .apply { openApi.serverType = registry.openApi.serverType }
                .plugins
            lastInsightsOptions = insightsOptions
        }

        val config = loadRalraroConfigIfAvailableElseDefault(resolveConfigPath())
        // The flag is true only when command-line paths produced at least one entry.
        val (ralraroPaths, explicitPaths) = loadContractPaths(config, contractPaths)
        // Without explicit contract paths, a plugin with a valid configuration is also selected.
        return plugins.filter { command ->
            command.areValidContractPaths(ralraroPaths, explicitPaths) || (!explicitPaths && command.hasValidConfig(resolveConfigPath()))
        }
    }

    private fun loadContractPaths(config: RalraroConfig, paths: List<String>): Pair<List<ContractPathData>, Boolean> {
        // Each argument becomes a ContractPathData rooted at ".". For example, "api.yaml" run in
        // /work gives canonical "/work/api.yaml" and relative "api.yaml". A path whose canonical
        // form throws is dropped.
        val selectedPaths = paths.mapNotNull { path ->
            runCatching {
                val file = File(path)
                ContractPathData(".", file.canonicalPath, relativeContractPath = file.path)
            }.getOrNull()
        }
        if (selectedPaths.isNotEmpty()) return selectedPaths to true
        // With no usable paths, the stub contracts from the config under ".ralraro" are used,
        // honouring matchBranchEnabled. The false flag also lets plugins with a valid
        // configuration be selected.
        return Utilities.contractFilePathsFrom(resolveConfigPath(), ".ralraro", config.matchBranchEnabled, ::stubContractsOf) to false
    }

    fun parseArgs(args: List<String>) {
        // Unknown arguments are allowed, so they land in unmatchedArgs without running the
        // command. Plugins are then prepared exactly as runMocks prepares them.
        CommandLine(this).setUnmatchedArgumentsAllowed(true).parseArgs(*args.toTypedArray())
        val (selectedArgs, pluginArgs) = splitArgs()
        preparePlugins(selectedArgs, pluginArgs)
    }

    private fun splitArgs(): Pair<List<String>, List<String>> {
        val selected = mutableListOf<String>()
        val passthrough = mutableListOf<String>()
        // An argument is a contract path when ContractTestCommand.isRunnableContract accepts it for
        // the current plugins. Everything else passes through in its original order.
        unmatchedArgs.forEach { arg ->
            if (ContractTestCommand.isRunnableContract(arg, plugins)) selected += arg else passthrough += arg
        }
        return selected to passthrough
    }

    private fun preparePlugins(selectedArgs: List<String>, pluginArgs: List<String>) {
        // Every plugin gets the arguments, even one that selectPlugins later leaves out.
        plugins.forEach { it.runWithArguments(resolveConfigPath(), selectedArgs, pluginArgs) }
    }

    private fun closePlugins() = plugins.forEach(MockCommandPlugin::close)

    fun waitForStubs() {
        val config = loadRalraroConfigIfAvailableElseDefault(resolveConfigPath())
        // The config's stub start timeout is used, and waitForStubs keeps its default of true.
        executor.startWithTimeout(config.stubStartTimeoutInMilliseconds)
    }

    /**
     * The runner's CommandLine has no default value provider, and it tolerates arguments meant for
     * other plugins.
     */
    fun createCommandLine(runner: RalraroMockRunner): CommandLine =
        CommandLine(runner).setDefaultValueProvider(null).setUnmatchedArgumentsAllowed(true)

    override fun close() {
        // Plugins are closed even if closing the executor throws.
        try {
            executor.close()
        } finally {
            closePlugins()
        }
    }
}
