/*
 * Finds string values in a parsed JSON-like tree that hold special expressions, and reports each
 * with its JSON pointer and kind. findOccurrences walks every node with a TreeWalker built over
 * the same adapter. Values the adapter yields no string for are skipped, and the rest are
 * classified. findTemplateValues reads pointers already gathered in a template trace index
 * instead. The only fields are private read-only values and results go into a local list, so one
 * finder can be reused across inputs.
 */
package io.ralraro.enterprise.internal.specialexpression

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.isDollarMethodOrLookup
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.internal.array.MatchContext
import io.ralraro.enterprise.internal.array.Matcher
import io.ralraro.enterprise.internal.template.TemplateResult
import io.ralraro.enterprise.internal.interpolation.TemplatePartParser
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.source.TemplateTraceIndex
import io.ralraro.enterprise.internal.traversal.TreeWalker

class SpecialExpressionFinder<N>(
    private val parser: JsonAdapter<N>,
    private val patternTokensDisabled: Boolean = false,
    private val settings: TemplatePartParser = TemplatePartParser()
) {
    private val walker = TreeWalker(parser)

    fun findTemplateValues(index: TemplateTraceIndex<*>?): List<SpecialExpressionOccurrence> {
        return when (index) {
            null -> emptyList()
            else -> index.nodes.keys.map {
                SpecialExpressionOccurrence(it, SpecialExpressionKind.TEMPLATE_VALUE)
            }
        }
    }

    fun findOccurrences(input: N): List<SpecialExpressionOccurrence> {
        val occurrences = mutableListOf<SpecialExpressionOccurrence>()
        walker.walk(input) { value, pointer ->
            // Only string values can carry special expressions
            val text = parser.stringValue(value) ?: return@walk
            val kind = classify(text) ?: return@walk
            occurrences.add(SpecialExpressionOccurrence(pointer, kind))
        }
        return occurrences
    }

    /**
     * Checks run in a fixed order and the first hit wins, so text that parses as a template and
     * also contains a lookup is reported as TEMPLATE_VALUE, not SUBSTITUTION.
     */
    private fun classify(text: String): SpecialExpressionKind? {
        return when {
            isTemplateValue(text) -> SpecialExpressionKind.TEMPLATE_VALUE
            isSubstitution(text) -> SpecialExpressionKind.SUBSTITUTION
            isMatcher(text) -> SpecialExpressionKind.MATCHER
            // With pattern tokens disabled, a token string falls through to null and is not
            // reported.
            isPatternToken(text) && !patternTokensDisabled -> SpecialExpressionKind.PATTERN_TOKEN
            else -> null
        }
    }

    private fun isTemplateValue(text: String): Boolean {
        // The contains check skips the interpolation parser for text that has no template start
        // marker.
        return text.contains(TEMPLATE_START) && settings.parseInterpolation(text) is TemplateResult.Success
    }

    // A dollar expression counts as a matcher only if it parses as one
    private fun isMatcher(text: String): Boolean {
        // The parse uses a fresh Resolver and a root bread crumb, so it does not depend on any
        // contract being checked.
        return isDollarMethodOrLookup(text) && Matcher.parse(BreadCrumb.from(), StringValue(text), MatchContext(Resolver())) is HasValue
    }

    private fun isSubstitution(text: String): Boolean {
        return Substitution.isOrContainsLookup(text) || Substitution.isOrContainsCapture(text)
    }

    private companion object {
        const val TEMPLATE_START = "\${"
    }
}
