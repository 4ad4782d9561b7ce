/*
 * Flags numeric schemas that leave `minimum` unset. Component schemas and their direct properties
 * come from collectNestedSchemas. Only those typed integer or number whose minimum is null are
 * kept, and each one yields one report through context.report with the supplied config.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.engine.api.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class IntegerMinimumRule : LintRule {
    override val ruleId: String = "integer-schema-must-define-minimum"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val targetType: RuleTarget = RuleTarget.SCHEMA
    override val category: RuleCategory = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        configWithDefaults(strictness, RuleStrictness.COMPLETE, RuleStrictness.LENIENT)

    override fun applyRule(context: LintContext, config: RuleConfig) {
        // Both integer and number types are tested, so a number schema without minimum is reported
        // under this integer-named rule id.
        collectNestedSchemas(context)
            .filter { it.schema.type == "integer" || it.schema.type == "number" }
            .filter { it.schema.minimum == null }
            .forEach {
                // The location is the missing minimum key beneath the schema, so an editor can
                // point at where the bound belongs.
                context.report(ruleId, config, "Numeric schemas should define `minimum`.", it.location.child("minimum"))
            }
    }
}
