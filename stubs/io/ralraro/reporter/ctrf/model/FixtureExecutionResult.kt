/* Stand-in for the outside library io.ralraro.reporter (ctrf.model): written from this project's callers, called members only.
 * Result of running a fixture, as written into a CTRF report. */
package io.ralraro.reporter.ctrf.model

sealed interface FixtureExecutionResult {
    val errorMessage: String?
}

data class MockFixtureExecutionResult(
    val fixtureId: String,
    val mockId: String,
    override val errorMessage: String?,
    val mocks: Map<String, Any>,
) : FixtureExecutionResult
