/*
 * Starts every mock and then runs the contract tests in the same process, as the "run-suite"
 * command. call validates the insights options, configures logging and sets the config path if one
 * was given, then runs runTestSuite, optionally under the agent console logger. runTestSuite
 * starts each mock plugin on the mock executor and waits for it to be ready before starting the
 * next. It then returns the exit code of ContractTestCommand. Any failure becomes
 * ExitCode.FAILURE, and the executor is closed whether the run succeeds or fails.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.Configuration
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.log.logger
import io.ralraro.core.log.withAgentConsoleLogger
import io.ralraro.enterprise.exec.internal.mock.ExecutorMockExecutor
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.internal.mock.MockExecutor
import io.ralraro.enterprise.exec.internal.contracts.ContractTestCommand
import io.ralraro.enterprise.internal.MockCommandPlugin
import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import picocli.CommandLine

@CommandLine.Command(
    name = "run-suite",
    mixinStandardHelpOptions = true,
    description = ["Start ralraro mocks, and then run contract tests from ralraro config"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
/**
 * Plugin and runner lists passed here replace the ones built from the insights options; when left
 * null, they are created at run time. The default executor has a fixed pool of five threads.
 */
class RunSuiteCommand(
    @field:CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    val insightsOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    private val stubs: List<MockCommandPlugin>? = null,
    private val testRunners: List<ContractTestRunnerFactory>? = null,
    private val mockRunnerFactory: MockExecutor = ExecutorMockExecutor(Executors.newFixedThreadPool(5))
) : Callable<Int> {
    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["-c"], hidden = true)
    var configFile: String? = null

    @CommandLine.Option(
        names = ["--agent"],
        description = ["Suppress OpenAPI test HttpClient dumps and post-startup OpenAPI mock console traffic for agent-oriented runs"],
        hidden = true
    )
    var agent: Boolean = false

    override fun call(): Int {
        // Validation runs before logging or config are touched, so invalid options fail before
        // anything starts.
        insightsOptions.validate()

        LoggingConfigurer.configure(debug)

        (insightsOptions.configPath ?: configFile)?.let { configPath ->
            Configuration.setConfigFilePath(configPath)
        }

        return if (agent) {
            // The whole suite, mocks included, runs inside the agent logger.
            withAgentConsoleLogger { runTestSuite() }
        } else {
            runTestSuite()
        }
    }

    private fun runTestSuite(): Int {
        return try {
            val stubs = resolveStubs()
            // Only the plugins returned by selectPlugins, applied to the resolved list, are
            // started.
            ensureMocksStarted(
                MockCommand(insightsOptions = insightsOptions, explicitPlugins = stubs, executor = mockRunnerFactory).selectPlugins()
            )

            ContractTestCommand(insightsOptions, resolveTestRunners()).call()
        } catch (e: Throwable) {
            logger.log(e, "Failed to run test suite")
            ExitCode.FAILURE.code
        } finally {
            mockRunnerFactory.close()
        }
    }

    fun resolveTestRunners(): List<ContractTestRunnerFactory> {
        // The agent flag is passed to runner creation only when no runners were injected.
        return testRunners ?: ContractTestCommand.createRunners(insightsOptions, agent)
    }

    fun resolveStubs(): List<MockCommandPlugin> {
        return stubs ?: MockCommand.createPlugins(insightsOptions, agent)
    }

    private fun ensureMocksStarted(plugins: List<MockCommandPlugin>) {
        // Mocks are started one at a time: each is submitted and awaited before the next. A mock
        // that never becomes ready therefore blocks the tests.
        plugins.map { plugin ->
            val runner = plugin.createMockRunner(shutdownRegistrar = NoOpShutdownRegistrar)
            // Each runner executes through its own CommandLine on an executor thread; the plugin
            // name is passed along with it.
            mockRunnerFactory.runMock(Callable { CommandLine(runner).execute() }, plugin.commandName, runner)
            logger.log("Waiting for ${plugin.commandName} to be ready...")
            // runBlocking holds the calling thread until checkReadiness returns.
            runBlocking { runner.checkReadiness() }
        }
    }

}
