/*
 * Rule defaults and settings. configWithDefaults and buildConfig turn a profile's strictness into a
 * rule's default severity; applyRuleSettings lays a profile's rule settings over those defaults and
 * refuses rule ids that no registered rule has. report and HeaderUtils serve the rules.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.config.model.RuleSettings
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.engine.registeredRules
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

// An error at the listed strictness levels, a warning at the others.
internal fun configWithDefaults(strictness: RuleStrictness, vararg errorAt: RuleStrictness): RuleConfig =
    RuleConfig(if (strictness in errorAt) LintSeverity.error else LintSeverity.warn)

// A warning from recommendedBy up and an error from strictBy up; off below both.
internal fun buildConfig(strictness: RuleStrictness, recommendedBy: RuleStrictness, strictBy: RuleStrictness? = null): RuleConfig =
    RuleConfig(
        when {
            strictBy != null && strictness >= strictBy -> LintSeverity.error
            strictness >= recommendedBy -> LintSeverity.warn
            else -> LintSeverity.off
        }
    )

internal fun report(context: LintContext, ruleId: String, config: RuleConfig, message: String, location: SourceLocation) =
    context.report(ruleId, config, message, location)

fun applyRuleSettings(ruleSettings: RuleSettings): Map<String, RuleConfig> {
    val unknown = ruleSettings.severities.keys + ruleSettings.ignored.keys - registeredRules.map { it.ruleId }.toSet()
    require(unknown.isEmpty()) { "Unknown rule in config: ${unknown.joinToString()}." }
    return registeredRules.associate { rule ->
        rule.ruleId to (ruleSettings.severities[rule.ruleId]?.let(::RuleConfig) ?: rule.defaultConfig(ruleSettings.strictness))
    }
}

internal object HeaderUtils {
    // Header names are case-insensitive.
    fun hasHeader(response: ApiResponse, name: String): Boolean =
        response.headers.orEmpty().keys.any { it.equals(name, ignoreCase = true) }
}
