/*
 * The verdict on one linted specification and the maturity level it reached.
 */
package io.ralraro.linter.api

data class PerSpecLintOutcome(
    val status: LintResultStatus,
    val maturityLevelDisplayName: String?,
)

enum class LintResultStatus(val value: String) {
    SUCCESS("success"),
    FAILURE("failure"),
}
