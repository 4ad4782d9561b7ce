/*
 * Lists the rule violations that template failures report, each with a stable id, a title and a
 * summary. All of them keep the default ERROR severity because none passes a fourth argument.
 */
package io.ralraro.enterprise.internal.template.failure

import io.ralraro.core.IssueSeverity
import io.ralraro.core.RuleViolation
import io.ralraro.core.RuleViolationSnapshot

internal enum class TemplateRuleViolation(
    override val id: String, override val title: String, override val summary: String? = null, override val severity: IssueSeverity = IssueSeverity.ERROR,
) : RuleViolation {
    TEMPLATE_PARSE_FAILED("T0001", "Template parsing failed", "The template expression could not be parsed"),
    TEMPLATE_VALUE_FAILED("T0002", "Template value parsing failed", "The resolved template value could not be parsed into the target document value type"),
    TEMPLATE_INTERPOLATION_FAILED("T0003", "Template interpolation failed", "The resolved template value could not be rendered into interpolated text"),
    ;

    /**
     * Only forwards to the interface's default snapshot, so the result is the same as if there
     * were no override.
     */
    override fun snapshot(documentationUrl: String): RuleViolationSnapshot {
        return super.snapshot(documentationUrl)
    }
}
