/*
 * The JUnit class the arazzo `test` command launches: one dynamic test per workflow step from
 * the contract tests, and the same run as a contract-test runner (stream, then reports).
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

open class WorkflowTest : ArazzoContractTests(), RalraroContractTestRunner {
    @TestFactory
    fun workflowTests(): Stream<DynamicTest> = arazzoContractTests()

    override fun testStream(): Stream<DynamicTest> = arazzoContractTests()

    override fun generateReports() = report()
}
