/*
 * The outcome of linting a specification for the lint server: a report, or the reason there is none.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.model.LintResult

sealed interface LintOutcome {
    data class Report(val report: String, val result: LintResult) : LintOutcome

    data object InvalidSpecification : LintOutcome

    data object UnsupportedSpecification : LintOutcome
}
