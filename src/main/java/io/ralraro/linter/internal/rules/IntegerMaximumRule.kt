/*
 * Flags numeric schemas that leave `maximum` unset. applyRule gets component schemas and their
 * direct properties from collectNestedSchemas. It keeps those typed integer or number with no
 * maximum and sends one report per schema through context.report, using the config the caller
 * passes in.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.engine.api.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class IntegerMaximumRule : LintRule {
    override val ruleId: String = "integer-schema-must-define-maximum"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val targetType: RuleTarget = RuleTarget.SCHEMA
    override val category: RuleCategory = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        configWithDefaults(strictness, RuleStrictness.COMPLETE, RuleStrictness.LENIENT)

    override fun applyRule(context: LintContext, config: RuleConfig) {
        // Type number is checked as well as integer, so a `{type: number}` schema with no maximum
        // is reported too.
        collectNestedSchemas(context)
            .filter { it.schema.type == "integer" || it.schema.type == "number" }
            .filter { it.schema.maximum == null }
            .forEach {
                // The report points at the absent maximum key under the schema's own location, not
                // at the schema itself.
                context.report(ruleId, config, "Numeric schemas should define `maximum`.", it.location.child("maximum"))
            }
    }
}
