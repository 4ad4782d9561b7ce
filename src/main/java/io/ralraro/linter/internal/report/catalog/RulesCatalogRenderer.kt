/*
 * Renders the catalogue of registered rules as JSON or HTML: for each rule its id, category, scope,
 * maturity level and the severity it has under the selected profile.
 */
package io.ralraro.linter.internal.report.catalog

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.engine.registeredRules
import io.ralraro.linter.internal.rules.applyRuleSettings

object RulesCatalogRenderer {
    /**
     * linkedMapOf keeps the keys in this order in the output. Strictness appears by its enum name.
     */
    fun renderJson(context: LinterContext): String =
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(
            linkedMapOf("profile" to context.profile, "strictness" to context.ruleSettings.strictness.name, "rules" to rows(context))
        )

    fun renderHtml(context: LinterContext): String {
        // Each row's values are in insertion order (id, category, scope, maturity, severity),
        // which matches the header columns. They are put into the cells as they are, with no
        // escaping.
        val rows = rows(context).joinToString("\n") { row -> "<tr>" + row.values.joinToString("") { "<td>$it</td>" } + "</tr>" }
        return """<!DOCTYPE html>
<html lang="en"><head><meta charset="utf-8"><title>Lint rules</title></head><body>
<h1>Lint rules</h1><p>Profile ${context.profile}, strictness ${context.ruleSettings.strictness.name}.</p>
<table><tr><th>Rule</th><th>Category</th><th>Scope</th><th>Maturity</th><th>Severity</th></tr>
$rows
</table></body></html>
"""
    }

    private fun rows(context: LinterContext): List<Map<String, String>> {
        // This throws when the settings name a rule id that no registered rule has. It holds an
        // entry for every registered rule, so getValue below always finds one.
        val configs = applyRuleSettings(context.ruleSettings)
        return registeredRules.map { rule ->
            linkedMapOf(
                "id" to rule.ruleId,
                "category" to rule.category,
                "scope" to rule.scope,
                "maturity" to rule.maturity.displayName,
                "severity" to configs.getValue(rule.ruleId).severity.name,
            )
        }
    }
}
