/*
 * Reports pairs of paths that could match the same request because templated segments act as
 * wildcards. Paths are visited in document order and split on '/'. Each path is compared with
 * every earlier path, and a report is made against the first earlier path that matches. The path
 * is then remembered for later comparisons.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleCategory2
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.analysis.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NoAmbiguousPathsRule : LintRule {
    override val ruleId = "no-ambiguous-paths"
    override val maturity = RuleMaturityLevel.silver
    override val category = RuleCategory2.OPERATIONS
    override val scope = RuleCategory.C

    override fun defaultConfig(strictness: RuleStrictness): RuleConfig =
        buildConfig(strictness, recommendedBy = RuleStrictness.COMPLETE, strictBy = RuleStrictness.STARTER)

    override fun lint(context: LintContext, config: RuleConfig) {
        // Only earlier paths are held here, so the later path of an ambiguous pair is the one
        // reported.
        val seenPaths = mutableListOf<ParsedPath>()
        // The segment must start with '{', end with '}' and have at least one character between
        // them, so "{}" stays literal.
        val templatePlaceholder = Regex("^\\{.+}$")

        context.openApi.pathItems.forEach { pathItem ->
            // Templated segments become null so they can match any literal segment.
            val segments = pathItem.path.split('/').map { segment ->
                if (templatePlaceholder.matches(segment)) null else segment
            }

            // For example, "/users/{id}" gives ["", "users", null] and "/users/me" gives ["",
            // "users", "me"]. The leading empty strings are equal, and null matches "me", so the
            // pair is ambiguous.
            val existing = seenPaths.firstOrNull { it.segments.matchesSegments(segments) }
            existing?.let {
                report(
                    context,
                    ruleId,
                    config,
                    "Paths should resolve unambiguously. Found two ambiguous paths: `${it.path}` and `${pathItem.path}`.",
                    pathItem.location,
                )
            }

            // Paths are added even after a report, so a third matching path is reported against
            // the first one again.
            seenPaths += ParsedPath(pathItem.path, segments)
        }
    }

    private data class ParsedPath(
        val path: String,
        val segments: List<String?>,
    )

    // A null segment is a template placeholder and matches anything.
    private fun List<String?>.matchesSegments(other: List<String?>): Boolean {
        /**
         * A trailing slash adds an empty segment, so "/a/" (3 segments) never matches "/a" (2
         * segments).
         */
        if (this.size != other.size) return false
        return this.indices.all { index ->
            val left = this[index]
            val right = other[index]
            left == null || right == null || left == right
        }
    }
}
