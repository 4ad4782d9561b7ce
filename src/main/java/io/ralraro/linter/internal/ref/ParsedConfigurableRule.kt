/*
 * Holds one parsed rule: its id and severity, optional message and reference, fix lines, subject,
 * must map, when clauses and an integer declaration position.
 */
package io.ralraro.linter.internal.ref

import io.ralraro.linter.internal.model.LintSeverity

internal data class ParsedConfigurableRule(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String?,
    val reference: String?,
    val fix: List<String>,
    val on: ParsedSubject,
    val must: Map<String, Any?>,
    val whenClauses: List<ParsedWhenClause>,
    val declarationOrder: Int
)
