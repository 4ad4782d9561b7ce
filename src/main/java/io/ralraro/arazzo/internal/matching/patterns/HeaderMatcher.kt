/*
 * Reads the header values a step's criteria pin ("$response.header.X-Id" == "7" pins X-Id), so an
 * example's response carries them. Constraints on anything else, and markers such as NOT_NULL,
 * pin no header.
 */
package io.ralraro.arazzo.internal.matching.patterns

import io.ralraro.arazzo.internal.criteria.evaluation.MatchMarker
import io.ralraro.core.value.Value

class HeaderMatcher(private val visitor: DefaultOutputVisitor) {
    fun headers(constraints: Map<String, Any?>): Map<String, Value> = constraints.entries
        .filter { (expression, constraint) -> expression.startsWith(PREFIX) && constraint !is MatchMarker }
        .associate { (expression, constraint) -> expression.removePrefix(PREFIX) to visitor.visit(constraint) }

    private companion object {
        const val PREFIX = "\$response.header."
    }
}
