/*
 * The verdict on one linted specification and the maturity level it reached.
 */
package io.ralraro.linter.api

data class PerSpecLintOutcome(
    val status: LintResultStatus,
    val maturityLevelDisplayName: String?,
) {
    // The names the lint server's report builder reads.
    val result: LintResultStatus get() = status
    val maturity: String? get() = maturityLevelDisplayName
}

enum class LintResultStatus(val value: String) {
    SUCCESS("success"),
    FAILURE("failure"),
}
