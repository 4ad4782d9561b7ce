/*
 * The outcome of linting one document: its problems, their totals, the maturity level reached
 * (null when even the lowest level is missed) and notes from parsing.
 */
package io.ralraro.linter.internal.model

data class LintResult(
    val problems: List<LintProblem>,
    val totals: LintTotals,
    val maturity: LintMaturity?,
    val notes: List<String> = emptyList(),
) {
    companion object {
        fun of(problems: List<LintProblem>, notes: List<String> = emptyList()): LintResult {
            val active = problems.filter { !it.ignored }
            val totals = LintTotals(
                errors = active.count { it.severity == LintSeverity.error },
                warnings = active.count { it.severity == LintSeverity.warn },
                ignored = problems.size - active.size,
            )
            val missed = active.mapNotNull { it.requiredForMaturity }.minOrNull()
            val level = RuleMaturityLevel.entries.lastOrNull { missed == null || it < missed }
            return LintResult(problems, totals, level?.let(::LintMaturity), notes)
        }
    }
}

data class LintTotals(val errors: Int, val warnings: Int, val ignored: Int)

data class LintMaturity(val level: RuleMaturityLevel)
