/*
 * Reports component schema properties whose names are not camelCase. Each report is placed on the
 * property's key rather than on its schema value.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.engine.api.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class JsonPropertyNamesRule : LintRule {
    override val ruleId: String = "json-property-names"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val targetType: RuleTarget = RuleTarget.SCHEMA
    override val category: RuleCategory = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        configWithDefaults(strictness, RuleStrictness.LENIENT)

    override fun applyRule(context: LintContext, config: RuleConfig) {
        // collectPropertySchemas keeps only property pointers, so the last segment is the property
        // name. For #/components/schemas/Pet/properties/pet_name that name is pet_name, which
        // fails camelCaseRegex because of the underscore and gets reported.
        collectPropertySchemas(context)
            .filter { !camelCaseRegex.matches(lastPointerSegment(it.location)) }
            .forEach {
                context.report(ruleId, config, "JSON property names should use camelCase.", it.location.key())
            }
    }
}
