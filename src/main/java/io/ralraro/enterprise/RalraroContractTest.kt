/*
 * Runs contract tests as JUnit 5 dynamic tests while mocks serve in the background. The companion
 * builds the contract-test runners and mock runners once, and both share one insights options
 * object. setup starts each mock on its own thread and waits. The test factory joins every
 * runner's test stream into one. teardown writes the reports, closes the mocks and stops their
 * threads. Mocks must be started before the stream is consumed, and reports come only after the
 * tests have run.
 */
package io.ralraro.enterprise

import com.google.common.collect.Streams
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.enterprise.exec.internal.contracts.ContractTestCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.internal.RunnerDeprecationWarning
import io.ralraro.license.core.Executor
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import picocli.CommandLine
import java.util.stream.Stream

interface RalraroContractTest {
    companion object {
        /**
         * useDefaults runs before validate, so validation checks the filled-in values; both
         * commands below receive this same instance.
         */
        private val insightsOptions = InsightsReportOptionsWithConfig().apply { this.useDefaults(); this.validate() }

        private val contractTestRunners = ContractTestCommand(insightsOptions).selectRunners().map { it.createTestRunner() }
        private val mockRunners = MockCommand(insightsOptions = insightsOptions).selectPlugins().map { it.createMockRunner() }
        /**
         * setup fills this list and teardown empties it; teardown interrupts and joins exactly
         * these threads.
         */
        private val mockThreads = mutableListOf<Thread>()

        @JvmStatic
        @BeforeAll
        fun setup() {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
            RunnerDeprecationWarning.setEnabled(false)

            println("Using ralraro enterprise - ${VersionInfo.describe()}")
            mockRunners.forEachIndexed { index, runner ->
                val thread = Thread {
                    runMockRunner(runner)
                }
                thread.name = "MockRunner-$index"
                // Non-daemon, so a mock that is still running keeps the JVM alive until teardown
                // stops it.
                thread.isDaemon = false
                thread.start()
                mockThreads.add(thread)
            }

            // Gives every mock a fixed 10000 ms head start before any dynamic test is produced.
            Thread.sleep(10000)
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            // Reports are generated while the mocks are still open, before anything is closed.
            contractTestRunners.forEach { it.generateReports() }

            try {
                mockRunners.forEach { runner ->
                    runner.close()
                }

                mockThreads.forEach { thread ->
                    thread.interrupt()
                }

                // Each join waits at most 5000 ms, so three stuck threads can add up to 15 s.
                mockThreads.forEach { thread ->
                    thread.join(5000)
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that join cleared; finally still empties the list.
                Thread.currentThread().interrupt()
            } finally {
                mockThreads.clear()
            }
        }

        /**
         * Exceptions are printed and swallowed, so one mock failing to start does not stop the
         * other threads or setup.
         */
        private fun runMockRunner(runner: RalraroMockRunner) {
            try {
                val commandLine = CommandLine(runner)
                commandLine.execute()
            } catch (e: Exception) {
                println("Error starting mock runner: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        // Streams are concatenated in runner order; with no runners the result is an empty stream.
        return Streams.concat(*contractTestRunners.map { it.testStream() }.toTypedArray())
    }
}
