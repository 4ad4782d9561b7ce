/*
 * Holds one spec's report path, pass and fail counts, and failing tests.
 */
package io.ralraro.enterprise.exec.internal.report

data class TestSummary(
    val specPath: String,
    val reportPath: String,
    val total: Int,
    val passed: Int,
    val failed: Int,
    val failedTests: List<FailedTest>,
)
