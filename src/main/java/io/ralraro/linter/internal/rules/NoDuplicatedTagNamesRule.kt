/*
 * Reports tags whose name repeats an earlier tag's name in the tag list. Tags without a name are
 * skipped.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.analysis.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NoDuplicatedTagNamesRule : LintRule {
    override val ruleId = "no-duplicated-tag-names"
    override val maturity = RuleMaturityLevel.gold
    override val category = RuleCategory2.METADATA
    override val scope = RuleCategory.R

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        buildConfig(strictness, recommendedBy = RuleStrictness.COMPLETE, strictBy = RuleStrictness.RECOMMENDED)

    override fun lint(context: LintContext, config: RuleConfig) {
        // `add` returns false for a name already seen. So the first occurrence is never reported,
        // and every later duplicate is, at its own location.
        val seenTagNames = mutableSetOf<String>()
        context.openApi.tags.forEach { tag ->
            val tagName = tag.name ?: return@forEach
            if (!seenTagNames.add(tagName)) {
                report(context, ruleId, config, "Duplicate tag name found: '$tagName'.", tag.location)
            }
        }
    }
}
