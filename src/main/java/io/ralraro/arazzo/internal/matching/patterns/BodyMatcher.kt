/*
 * Makes the body field a runtime expression names null, as a criterion that expects null asks.
 */
package io.ralraro.arazzo.internal.matching.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern

class BodyMatcher {
    fun withNull(pattern: Pattern, expression: String, resolver: Resolver): Pattern =
        ExampleMatcher().withValue(pattern, expression, NullPattern, resolver)
}
