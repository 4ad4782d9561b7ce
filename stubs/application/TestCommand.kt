/* Stand-in for the outside library's application package (TestCommand): written from this project's callers, called
 * members only. The `test` command: runs the contract tests of the contracts given as arguments (else of the config's
 * system under test) against the system at --testBaseURL (else --host and --port, else the config's baseUrl), prints
 * the results, writes them as reports in the config's report folder (test/ctrf and test/html), and exits 0 only when
 * every test passed. */
package application

import io.ralraro.core.Configuration
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.reporter.model.SpecType
import io.ralraro.test.OpenApiContractTests
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests against a system under test"])
class TestCommand(
    private val options: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    private val isPositional: Boolean = false,
) : Callable<Int> {
    @CommandLine.Parameters(arity = "0..*", description = ["Contract file paths"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--testBaseURL", "--test-base-url"], description = ["Base URL of the system under test"])
    var testBaseURL: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host of the system under test"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], description = ["Port of the system under test"])
    var port: Int? = null

    @CommandLine.Option(names = ["--examples", "--data"], description = ["Directories of example files"])
    var exampleDirs: List<String> = emptyList()

    @CommandLine.Option(names = ["--timeout-in-ms"], description = ["Timeout of each request, in milliseconds"])
    var timeout: Long = 6000

    override fun call(): Int {
        val configPath = options.configPath ?: Configuration.configFilePath
        val config = loadRalraroConfigIfAvailableElseDefault(configPath)
        val contracts = contractPaths.map { ContractPathData(".", File(it).canonicalPath, path = it) }
            .ifEmpty { if (isPositional) emptyList() else contractFilePathsFrom(configPath, ".ralraro") { it.testContracts } }
        if (contracts.isEmpty()) {
            logger.log("No contracts to test: give contract paths or a config file that lists the system under test")
            return 1
        }
        val baseURL = testBaseURL ?: host?.let { "http://$it:${port ?: 9000}" } ?: port?.let { "http://localhost:$it" }
            ?: contracts.firstNotNullOfOrNull { config.testConfigFor(File(it.absolutePath), SpecType.OPENAPI)?.resolvedConfig()?.get("baseUrl")?.toString() }
            ?: "http://localhost:9000"
        val start = System.currentTimeMillis()
        val outcomes = OpenApiContractTests.run(OpenApiContractTests.load(contracts, exampleDirs + config.examples, configPath), baseURL, timeout)
        OpenApiContractTests.writeReports(outcomes, config.getReportDirPath("test").toFile(), start, System.currentTimeMillis())
        outcomes.forEach { logger.log("${if (it.result.isSuccess()) "PASSED" else "FAILED"}: ${it.test.testDescription()}") }
        logger.log(OpenApiContractTests.summary(outcomes))
        return if (outcomes.isNotEmpty() && outcomes.all { it.result.isSuccess() }) 0 else 1
    }
}
