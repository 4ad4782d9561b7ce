/*
 * Flags security schemes that send an API key in the query string. It reads scheme definitions
 * from both the OpenAPI 3 `components.securitySchemes` object and the Swagger 2
 * `securityDefinitions` object. Each scheme is paired with its name and the JSON pointer of its
 * container. Each matching scheme is reported at that pointer, extended by the scheme name.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.analysis.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class NoApiKeyInQueryRule : LintRule {
    override val ruleId = "no-apikey-in-query-parameters"
    override val maturity = RuleMaturityLevel.silver
    override val category = RuleCategory2.SECURITY
    override val scope = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        buildConfig(strictness, recommendedBy = RuleStrictness.LENIENT)

    override fun lint(context: LintContext, config: RuleConfig) {
        val securitySchemes = collectSecuritySchemes(context)

        securitySchemes.forEach { (name, scheme, location) ->
            val type = scheme.path("type").asText()
            val apiKeyLocation = scheme.path("in").asText()

            // Both comparisons are exact and case-sensitive.
            if (type == "apiKey" && apiKeyLocation == "query") {
                report(context, ruleId, config, "ApiKey credentials should not be used in query parameter.", location.child(name))
            }
        }
    }

    private fun collectSecuritySchemes(context: LintContext): List<Triple<String, JsonNode, SourceLocation>> {
        // Without a parsed root there is nothing to inspect and nothing is reported.
        val root = context.openApi.root ?: return emptyList()
        // A missing or non-object node yields an empty sequence instead of failing.
        val openapi3 =
            root.path("components")
                .path("securitySchemes")
                .takeIf { it.isObject }
                ?.properties()
                ?.asSequence()
                ?.map { entry -> Triple(entry.key, entry.value, SourceLocation(context.document.file.path, "#/components/securitySchemes")) }
                ?: emptySequence()
        val swagger =
            root.path("securityDefinitions")
                .takeIf { it.isObject }
                ?.properties()
                ?.asSequence()
                ?.map { entry -> Triple(entry.key, entry.value, SourceLocation(context.document.file.path, "#/securityDefinitions")) }
                ?: emptySequence()
        // OpenAPI 3 schemes come first. If both containers exist, schemes from each are reported.
        return (openapi3 + swagger).toList()
    }
}
