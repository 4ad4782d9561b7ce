/*
 * Flags path parameters whose whole name is a credential keyword. For every path, it takes that
 * path's parameters and keeps only those placed in the path. It reports each match at the
 * parameter's `name`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.analysis.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NoCredentialsInPathRule : LintRule {
    override val ruleId = "no-credentials-in-path-parameters"
    override val maturity = RuleMaturityLevel.silver
    override val category = RuleCategory2.SECURITY
    override val scope = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        buildConfig(strictness, recommendedBy = RuleStrictness.LENIENT)

    override fun lint(context: LintContext, config: RuleConfig) {
        // Matching compares the whole name without regard to case. So "Token" matches, "userToken"
        // does not, and "API-KEY" adds nothing beyond "api-key".
        val secretKeywords = setOf("secret", "client_secret", "token", "refresh_token", "id_token", "password", "apikey", "api-key", "API-KEY")
        context.openApi.pathItems.forEach { pathItem ->
            context.openApi.parameters(pathItem.path)
                .filter { it.`in` == "path" }
                .filter { parameter -> secretKeywords.any { it.equals(parameter.name, ignoreCase = true) } }
                .forEach { parameter ->
                    report(context, ruleId, config, "Security credentials should not be used in path parameter.", parameter.location.child("name"))
                }
        }
    }
}
