/*
 * Exposes the inherited dynamic contract tests to JUnit by re-declaring the stream under the
 * `@TestFactory` annotation.
 */
package io.ralraro.openapi.internal.application

import io.ralraro.test.RalraroContractTest
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

/** JUnit adapter registered for OpenAPI contract tests. */
internal class ContractTestSuite : RalraroContractTest {
    @TestFactory
    override fun testStream(): Stream<DynamicTest> = super.testStream()
}
