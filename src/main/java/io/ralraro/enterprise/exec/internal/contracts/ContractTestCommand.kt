/*
 * Implements the picocli test command, which splits leftover arguments into contract paths and
 * other arguments, picks the runners that accept the resolved contracts, and runs each in turn.
 * Contract paths come from the command line when any resolve, and otherwise from the test
 * contracts in the Ralraro config. Exit codes from all runners are folded into one, so one
 * runner's failure does not stop the rest.
 */
package io.ralraro.enterprise.exec.internal.contracts

import io.ralraro.arazzo.internal.validation.ArazzoTestRunnerEntry
import io.ralraro.async.internal.backwardcompatibility.TestRunnerCommand
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.Utilities
import io.ralraro.enterprise.exec.internal.LoggingConfigurer
import io.ralraro.enterprise.internal.ContractPathSelector
import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.graphql.internal.cli.commands.InsightsContractTestRunner
import io.ralraro.grpc.internal.test.runner.GrpcContractTestRunner
import io.ralraro.openapi.internal.application.ContractTestCommandRunner
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import kotlin.LazyThreadSafetyMode

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract tests"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class ContractTestCommand(
    @field:CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false) val reportOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    private val runners: List<ContractTestRunnerFactory>? = null
) : Callable<Int> {

    /**
     * Built once on first use from the injected list, or else from createRunners; NONE mode takes
     * no lock, so it is only meant to be read from one thread.
     */
    private val defaultRunners: List<ContractTestRunnerFactory> by lazy(LazyThreadSafetyMode.NONE) {
        runners ?: createRunners(reportOptions)
    }

    @CommandLine.Option(names = ["--debug", "--verbose"], description = ["Enable debug logs"])
    var debugLogs: Boolean? = null

    @CommandLine.Unmatched
    var unmatchedArgs: List<String> = mutableListOf()

    companion object {
        // Only the first two runners receive useForBackwardCompatibility; the others are built
        // without it.
        fun createRunners(
            reportOptions: InsightsReportOptionsWithConfig,
            useForBackwardCompatibility: Boolean = false
        ) = listOf<ContractTestRunnerFactory>(
            ContractTestCommandRunner(reportOptions, useForBackwardCompatibility),
            TestRunnerCommand(reportOptions, useForBackwardCompatibility),
            InsightsContractTestRunner(reportOptions),
            GrpcContractTestRunner(reportOptions),
            ArazzoTestRunnerEntry(),
        )

        // An argument is runnable when it names a file that at least one runner accepts as a contract
        fun isRunnableContract(arg: String, runners: List<ContractPathSelector>): Boolean {
            // An argument starting with a dash is an option, never a contract path.
            if (arg.startsWith("-")) return false
            // A bare value with no extension, such as 9000 after an option, is rejected before any
            // runner is asked.
            if (File(arg).extension.isEmpty()) return false
            val contractPathData = ContractPathData(".", arg)
            val isRunnable = runners.any { runner ->
                runner.matches(contractPathData, matchBranchEnabled = true)
            }
            if (!isRunnable) logger.debug("Skipping $arg as it is not runnable")
            return isRunnable
        }
    }

    override fun call(): Int {
        // The config path is set before selectRunners, since resolveContractPaths reads
        // Configuration.configFilePath.
        reportOptions.configPath?.let { configPath ->
            Configuration.configFilePath = configPath
        }
        reportOptions.validate()
        // Logging is configured before arguments are classified, so it is in effect for the debug
        // messages that isRunnableContract writes.
        LoggingConfigurer.configure(debugLogs)

        val runnableArgs = mutableListOf<String>()
        val unknownArgs = mutableListOf<String>()
        // Each argument lands in exactly one list: given a.yaml and --x, where some runner matches
        // a.yaml, runnableArgs is [a.yaml] and unknownArgs is [--x].
        unmatchedArgs.forEach { arg ->
            if (isRunnableContract(arg, defaultRunners)) {
                runnableArgs += arg
            } else {
                unknownArgs += arg
            }
        }

        // An empty runnableArgs makes selectRunners fall back to the config's test contracts.
        val selectedRunners = selectRunners(runnableArgs)

        // The fold starts from SUCCESS and combines each runner's exit code with the running
        // result, so every selected runner runs even after an earlier one fails.
        return selectedRunners.fold(ExitCode.SUCCESS) { previousExitCode, runner ->
            logger.boundary()
            logger.log("Running ${runner.commandName} contract tests")
            logger.boundary()
            runCatching {
                val additionalArgs = runner.mergeArguments(runnableArgs, unknownArgs)
                previousExitCode.combine(runner.runContractTests(additionalArgs))
            }.getOrElse {
                logger.log(it, "Unexpected error while running ${runner.commandName} tests")
                ExitCode.FAILURE
            }
        }.code
    }

    /**
     * Throws ContractException when every resolved contract is a supporting interface, or when no
     * runner accepts the standalone contracts; otherwise returns the accepting runners in
     * defaultRunners order.
     */
    fun selectRunners(paths: List<String> = emptyList()): List<ContractTestRunnerFactory> {
        val config = loadRalraroConfigIfAvailableElseDefault()

        val (pathDataList, explicitPathsProvided) = resolveContractPaths(config, paths)

        // A null supportingInterface counts as standalone, since only an explicit true moves a
        // contract into supportingInterfaces.
        val (supportingInterfaces, standaloneContracts) = pathDataList.partition { pathData ->
            pathData.supportingInterface == true
        }

        // An empty path list skips this check and leaves the decision to each runner's
        // areValidContracts.
        if (standaloneContracts.isEmpty() && supportingInterfaces.isNotEmpty()) {
            throw ContractException(
                buildString {
                    appendLine("No runnable contracts were found.")
                    appendLine("Every configured test contract has supportingInterface set to true.")
                    appendLine("Set supportingInterface to false for at least one contract to run it as a standalone test.")
                    appendLine("Supporting contracts:")
                    append(supportingInterfaces.joinToString("\n", transform = ::describePath))
                }
            )
        }

        // explicitPathsProvided tells each runner whether the contracts came from the command line
        // or from the config.
        val runnersWithValidContracts = defaultRunners.filter { runner ->
            runner.areValidContracts(standaloneContracts, explicitPathsProvided)
        }

        if (runnersWithValidContracts.isEmpty()) {
            throw ContractException("Ralraro Config does not contain any runnable test configurations")
        }

        return runnersWithValidContracts
    }

    // Paths given on the command line take precedence over the test contracts from the config
    private fun resolveContractPaths(
        config: RalraroConfig,
        paths: List<String>
    ): Pair<List<ContractPathData>, Boolean> {
        // A path whose canonical form cannot be computed is dropped without a message; the
        // canonical path locates the contract, while path keeps the text as given, which
        // describePath prints.
        val explicitPaths = paths.mapNotNull { path ->
            runCatching {
                ContractPathData(".", File(path).canonicalPath, path = File(path).path)
            }.getOrNull()
        }

        // If every given path was dropped, resolution falls back to the config, just as if no
        // paths were given.
        if (explicitPaths.isNotEmpty()) {
            return explicitPaths to true
        }

        val availableContracts = Utilities.contractFilePathsFrom(
            configFilePath = Configuration.configFilePath,
            workingDirectory = ".ralraro",
            matchBranch = config.getMatchBranchEnabled()
        ) { source ->
            source.testContracts
        }

        return availableContracts to false
    }

    private fun describePath(pathData: ContractPathData): CharSequence =
        "  - ${pathData.path}"
}
