/*
 * Runs Arazzo workflow tests from the command line. It packs the parsed picocli options into a
 * WorkflowTestSettings value, hands it to the WorkflowTest class through
 * ArazzoContractTests.contextHolder, and launches that class with the JUnit Platform launcher. The
 * holder must be set before the launcher executes, because the test class reads its settings from
 * there. Once execution ends, the exit code comes from ContractExecutionListener. Any exception
 * along the way is logged and turned into a failure code.
 */
package io.ralraro.arazzo.internal.commands

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.WorkflowTestSettings
import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.util.concurrent.Callable

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Test one or more arazzo specifications in a single combined run"]
)
@Category(CATEGORY)
class ArazzoTestCommand: Callable<Int> {
    @Parameters(description = ["Arazzo contract file paths"], arity = "0..*")
    var contractPaths = emptyList<String>()

    @Option(names = ["--host"], required = false, description = ["Host to connect to for fallback server, defaults to localhost"])
    var host: String = "localhost"

    @Option(names = ["--port"], required = false, description = ["Port to connect to for fallback server, defaults to 9000"])
    var port: Int = 9000

    @Option(names = ["--serverUrlIndex"], required = false, description = ["Index of OpenAPI servers to use when the spec defines multiple servers, defaults to 0"])
    var serverUrlIndex: Int = 0

    @Option(names = ["--serverName"], required = false, description = ["Name of AsyncAPI server to use, defaults to the first declared server"])
    var serverName: String? = null

    @Option(
        names = ["--sourceNameToBaseUrl"],
        required = false,
        description = ["Map Arazzo sourceDescription name to base URL. Can be repeated, Example: --sourceNameToBaseUrl petstore=http://localhost:8080"]
    )
    var sourceNameToBaseUrl: Map<String, String> = emptyMap()

    fun runTests(): Int {
        return try {
            // Settings reach WorkflowTest through a thread-local holder
            val local = ArazzoContractTests.contextHolder
            // With no paths this stays null rather than becoming an empty string; two paths
            // a.arazzo.yaml and b.arazzo.yaml become the single value a.arazzo.yaml,b.arazzo.yaml.
            val contractPathsJoined = contractPaths.takeIf { it.isNotEmpty() }?.joinToString(",")
            local.set(
                WorkflowTestSettings(
                    internalServerUrl = "http://$host:$port",
                    internalServerUrlProperties = sourceNameToBaseUrl,
                    internalServerUrlIndex = serverUrlIndex,
                    internalServerName = serverName,
                    internalContractPaths = contractPathsJoined
                )
            )

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(selectClass(WorkflowTest::class.java))
                .build()

            launcher.discover(request)
            launcher.execute(request)

            ContractExecutionListener.exitCode()
        } catch (e: Exception) {
            logger.log(e)
            io.ralraro.enterprise.internal.ExitCode.FAILURE.code
        }
    }

    override fun call(): Int = runTests()
}
