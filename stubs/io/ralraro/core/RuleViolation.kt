/* Stand-in for the outside library io.ralraro.core (rule violations, source locations, scenario details of a result):
 * written from this project's callers, called members only. */
package io.ralraro.core

enum class IssueSeverity { ERROR }

interface RuleViolation {
    val id: String
    val title: String
    val summary: String?
    val severity: IssueSeverity

    fun snapshot(documentationUrl: String): RuleViolationSnapshot =
        RuleViolationSnapshot(id, title, summary, severity, documentationUrl)
}

data class RuleViolationSnapshot(
    val id: String,
    val title: String,
    val summary: String?,
    val severity: IssueSeverity,
    val documentationUrl: String,
)

data class RuleViolationReport(val violations: Set<RuleViolation> = emptySet()) {
    fun withViolation(violation: RuleViolation): RuleViolationReport = RuleViolationReport(violations + violation)
}

data class Offset(val start: Int, val end: Int)

data class SourceLocation(val filePath: String, val line: Int, val column: Int, val pointer: String, val offset: Offset?)

interface ScenarioDetailsForResult {
    val ignoreFailure: Boolean
    val name: String
    fun testDescription(): String
    fun operationDescription(): String
    fun failureReportSubHeading(): String
}
