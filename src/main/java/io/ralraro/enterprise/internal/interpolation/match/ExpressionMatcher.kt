/*
 * Recovers the values of an interpolated node's expressions from its rendered text. It turns the
 * template parts into an anchored regex, matching literals exactly and each expression as a lazy
 * group. It returns the captured text keyed by each expression's part index, or null when the node
 * is ambiguous or the text does not fit.
 */
package io.ralraro.enterprise.internal.interpolation.match

import io.ralraro.enterprise.internal.source.TemplateNodeTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace.ExpressionTemplatePartTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace.LiteralTemplatePartTrace

object ExpressionMatcher {
    fun <N> extractGroups(
        trace: TemplateNodeTrace.InterpolatedTemplateNodeTrace<N>,
        text: String
    ): Map<Int, String>? {
        if (hasAdjacentWildcards(trace.parts)) return null

        val regex = buildRegex(trace.parts)
        val match = regex.matchEntire(text) ?: return null
        // Group n belongs to the n-th expression part, so parts ["id-", expr, "/", expr] matched
        // against "id-4/2/x" give {1="4", 3="2/x"}, because the lazy first group stops at the
        // first slash.
        val groups = findWildcardIndices(trace.parts)
            .zip(match.groupValues.drop(1))
            .toMap()

        return groups
    }

    // True when two expression parts follow each other once empty literals are dropped;
    // their lazy (.*?) groups would make the match ambiguous, so such nodes are skipped.
    private fun <N> hasAdjacentWildcards(parts: List<TemplatePartTrace<N>>): Boolean {
        return parts.filter { it !is LiteralTemplatePartTrace || it.text.isNotEmpty() }
            .zipWithNext()
            .any { (first, second) ->
                first is ExpressionTemplatePartTrace<N> && second is ExpressionTemplatePartTrace<N>
            }
    }

    private fun <N> buildRegex(parts: List<TemplatePartTrace<N>>): Regex {
        val pattern = buildString {
            append("^")
            parts.forEach { part ->
                when (part) {
                    is LiteralTemplatePartTrace -> append(Regex.escape(part.text))
                    is ExpressionTemplatePartTrace<N> -> append("(.*?)")
                }
            }
            append("$")
        }
        // DOT_MATCHES_ALL lets a group span line breaks in multi-line text.
        return Regex(pattern, setOf(RegexOption.DOT_MATCHES_ALL))
    }

    private fun <N> findWildcardIndices(parts: List<TemplatePartTrace<N>>): List<Int> {
        return parts.mapIndexedNotNull { index, part ->
            index.takeIf { part is ExpressionTemplatePartTrace<N> }
        }
    }
}
