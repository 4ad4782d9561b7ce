/*
 * One finding of a rule: where it is, how severe, and whether the config ignores it.
 */
package io.ralraro.linter.internal.model

data class LintProblem(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String,
    val location: List<SourceLocation>,
    val type: String? = null,
    val from: SourceLocation? = null,
    val reference: String? = null,
    val requiredForMaturity: RuleMaturityLevel? = null,
    val suggest: List<String> = emptyList(),
    val ignored: Boolean = false,
)
