/*
 * A pattern narrowed by a step's criteria, with the constraints (expression to value or
 * MatchMarker) it was narrowed by.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.core.pattern.Pattern

data class MockSource(val pattern: Pattern, val constraints: Map<String, Any?>)
