/*
 * The effective setting of one rule for a run.
 */
package io.ralraro.linter.internal.model

data class RuleConfig(val severity: LintSeverity)
