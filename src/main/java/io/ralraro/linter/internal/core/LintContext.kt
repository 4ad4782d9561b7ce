/*
 * What the rules get for one document: the document, its raw syntax view, and report, which records
 * a problem at the rule's configured severity (ignored when the profile ignores that rule at that
 * pointer).
 */
package io.ralraro.linter.internal.core

import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.openapi.OpenApiSyntax

class LintContext internal constructor(
    val document: LintDocument,
    private val ignored: Map<String, Set<String>> = emptyMap(),
) {
    internal val openApi = OpenApiSyntax(document.spec)
    internal val problems = mutableListOf<LintProblem>()

    fun document(): LintDocument = document

    fun report(ruleId: String, config: RuleConfig, message: String, location: SourceLocation) {
        problems += LintProblem(
            ruleId, config.severity, message, listOf(location),
            ignored = ignored[ruleId]?.contains(location.pointer) == true,
        )
    }
}
