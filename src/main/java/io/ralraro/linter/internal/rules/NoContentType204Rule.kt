/*
 * Reports every collected response whose status is 204 and which declares a `Content-Type` header.
 * The report points at that response's `headers` entry.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.analysis.rule.LintRule
import io.ralraro.linter.internal.examples.ResponseCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NoContentType204Rule : LintRule {
    override val ruleId = "204-no-content-type"
    override val maturity = RuleMaturityLevel.gold
    override val category = RuleCategory2.OPERATIONS
    override val scope = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        buildConfig(strictness, recommendedBy = RuleStrictness.LENIENT)

    override fun lint(context: LintContext, config: RuleConfig) {
        ResponseCollector.collect(context.document).forEach { metadata ->
            if (metadata.statusCode != "204" || !HeaderUtils.hasHeader(metadata.response, "Content-Type")) return@forEach
            report(context, ruleId, config, "204 responses should not define `Content-Type` header.", metadata.location.child("headers"))
        }

    }
}
