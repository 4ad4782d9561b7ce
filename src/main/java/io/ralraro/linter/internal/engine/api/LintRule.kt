/*
 * A rule that checks one kind of node (targetType), such as schemas, and reports through the
 * context.
 */
package io.ralraro.linter.internal.engine.api

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

interface LintRule {
    val ruleId: String
    val maturity: RuleMaturityLevel
    val targetType: RuleTarget
    val category: RuleCategory

    fun defaultConfig(strictness: RuleStrictness): RuleConfig

    fun applyRule(context: LintContext, config: RuleConfig)
}
