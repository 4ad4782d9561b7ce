package io.ralraro.graphql.testing

import io.ralraro.core.Feature
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.graphql.internal.reporting.GraphQLTestReporter
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.graphql.internal.spec.GraphQLContractTestGenerator
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.ContractTest
import io.ralraro.test.ResultAssert
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory

internal class GraphQLContractTests {
    /**
     * Bundles a spec's feature with the endpoint its tests are sent to, built once per contract
     * path.
     */
    private data class GraphQLFeatureExecutionConfig(
        val feature: Feature,
        val host: String,
        val port: Int
    )

    companion object {
        /**
         * Threads that never set a value get plain default settings, which are read once when each
         * test-class instance is built.
         */
        val settingsThreadLocal = ThreadLocal.withInitial { createDefaultSettings() }

        private fun createDefaultSettings(): GraphQLTestSettings {
            return GraphQLTestSettings()
        }

        private fun throwNoValidSpecError() {
            throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
        }
    }

    val settings: GraphQLTestSettings = GraphQLTestSettings(settingsThreadLocal)
    val reporter: GraphQLTestReporter = GraphQLTestReporter(settings.ralraroConfig)
    private var startTime: Long = 0

    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC, settings.ralraroConfig)
        val contractPaths = settings.loadContractPaths()

        // A missing spec surfaces as one failing test named initializationError instead of an
        // empty, silently passing run.
        if (contractPaths.isEmpty()) {
            return Stream.of(dynamicTest("initializationError") { throwNoValidSpecError() })
        }

        // linkedMapOf keeps the order in which loadContractPaths returned the specs, so tests are
        // emitted in that order.
        val executionConfigs: MutableMap<ContractPathData, GraphQLFeatureExecutionConfig> = linkedMapOf()
        contractPaths.forEach { contractPath ->
            val featureLoader = FeatureLoader.load(contractPath.path)
            val featureFromSpec = featureLoader.toFeature(ralraroConfig = settings.ralraroConfig)
            val runtimeHost = settings.resolveHost(contractPath.path)
            val runtimePort = settings.resolvePort(contractPath.path)

            // Every spec is registered with the reporter up front, before any test result arrives.
            reporter.addSpecifications(listOf(featureLoader))
            executionConfigs[contractPath] = GraphQLFeatureExecutionConfig(featureFromSpec, runtimeHost, runtimePort)
        }

        startTime = System.currentTimeMillis()

        // The sequence is lazy, so tests for a feature are generated only as JUnit pulls from the
        // stream.
        return executionConfigs.asSequence()
            .flatMap { (contractPath, executionConfig) ->
                GraphQLContractTestGenerator.generateContractTests(executionConfig.feature).map { contractTest ->
                    createDynamicTest(
                        contractPath = contractPath.path,
                        contractTest = contractTest,
                        config = executionConfig
                    )
                }
            }
            .asStream()
    }

    private fun createDynamicTest(
        contractPath: String,
        contractTest: ContractTest,
        config: GraphQLFeatureExecutionConfig
    ): DynamicTest {
        // Captured when the dynamic test is built, so the recorded duration also covers any wait
        // before JUnit runs it.
        val testStartMillis: Long = System.currentTimeMillis()
        // As an example, a description containing "REQUEST.BODY.id" becomes
        // "REQUEST.ARGUMENTS.id", and any "POST /graphql -> 4xx" text is removed.
        val testDescription: String =
            contractTest.testDescription()
                .replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.")
                .replace("POST /graphql -> 4xx", "")
        return dynamicTest(testDescription) { executeContractTest(contractTest, config, testStartMillis, testDescription, contractPath) }
    }

    private fun executeContractTest(
        test: ContractTest,
        config: GraphQLFeatureExecutionConfig,
        startMillis: Long,
        description: String,
        contractPath: String
    ) {
        // The licence is checked on every test execution, not once per run.
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.TEST, listOf(RalraroProtocol.GRAPHQL), emptySet())

        val (result: Result, request, response: HttpResponse?) = test.runTest("http://${config.host}:${config.port}", 30000)

        val durationMillis: Long = System.currentTimeMillis() - startMillis
        val testResult = TestResult.create(
            durationMillis,
            result,
            description,
            contractPath,
            request,
            response,
            "ContractTest"
        )

        // Recorded before the assertion, which throws on failure, so failing tests are reported as
        // well.
        reporter.addTestResult(testResult)
        ResultAssert.assertThat(result).isSuccess()
    }
}
