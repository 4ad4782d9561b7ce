/*
 * Immutable data holder that pairs a per-spec lint outcome with its SARIF text.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.PerSpecLintOutcome

data class LintedSpecificationResult(
    val outcome: PerSpecLintOutcome,
    val sarif: String,
)
