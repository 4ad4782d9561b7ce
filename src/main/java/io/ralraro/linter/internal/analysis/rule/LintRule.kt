/*
 * A rule that looks at a part of the whole document (category) and reports through the context.
 */
package io.ralraro.linter.internal.analysis.rule

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

interface LintRule {
    val ruleId: String
    val maturity: RuleMaturityLevel
    val category: RuleCategory2
    val scope: RuleCategory

    fun defaultConfig(strictness: RuleStrictness): RuleConfig

    fun lint(context: LintContext, config: RuleConfig)
}
