/*
 * Builds the Result.Failure values for the three kinds of template error. Each public method puts
 * a fixed prefix before the detail and picks the matching TemplateRuleViolation. All three then
 * hand off to one shared builder.
 */
package io.ralraro.enterprise.internal.template.failure

import io.ralraro.core.Result
import io.ralraro.core.RuleViolation
import io.ralraro.core.RuleViolationReport
import io.ralraro.core.SourceLocation

internal class TemplateFailureFactory {
    fun parseFailure(detail: String, breadcrumb: String, location: SourceLocation? = null,): Result.Failure {
        return createFailure("Template parsing failed: $detail", breadcrumb, TemplateRuleViolation.TEMPLATE_PARSE_FAILED, location,)
    }

    fun valueFailure(detail: String, breadcrumb: String, location: SourceLocation? = null,): Result.Failure {
        return createFailure("Template value parsing failed: $detail", breadcrumb, TemplateRuleViolation.TEMPLATE_VALUE_FAILED, location,)
    }

    fun interpolationFailure(detail: String, breadcrumb: String, location: SourceLocation? = null,): Result.Failure {
        return createFailure( message = "Template interpolation failed: $detail", breadcrumb = breadcrumb, violation = TemplateRuleViolation.TEMPLATE_INTERPOLATION_FAILED, location = location,)
    }

    /**
     * Each failure gets exactly one cause and a report that holds only the given violation. For
     * example, parseFailure("bad token", "body") yields the cause "Template parsing failed: bad
     * token" with breadcrumb "body" and a null location.
     */
    private fun createFailure(message: String, breadcrumb: String, violation: RuleViolation, location: SourceLocation?,): Result.Failure {
        return Result.Failure(
            causes = listOf(Result.FailureCause(message)),
            breadCrumb = breadcrumb,
            ruleViolationReport = RuleViolationReport().withViolation(violation),
            location = location,
        )
    }
}
