/*
 * The pattern of a requested value, read from what the request gives: a Pattern as it is, a Value
 * as that exact value, pattern text such as "(string)" or "(Pet)" as a reference, other text as
 * that exact string. The expression the value is known by is kept alongside.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.arazzo.internal.expression.ExpressionHelper

class ParsedPattern(val expression: String, val value: Any?) : Pattern by parse(value) {
    val pattern: Pattern = parse(value)

    override fun toString(): String = "ParsedPattern($expression, $pattern)"

    override fun equals(other: Any?): Boolean = other is ParsedPattern && other.expression == expression && other.pattern == pattern

    override fun hashCode(): Int = 31 * expression.hashCode() + pattern.hashCode()

    companion object {
        private fun parse(value: Any?): Pattern = when (value) {
            null -> NullPattern
            is Pattern -> value
            is Value -> ExactValuePattern(value)
            is String -> if (isPatternToken(value)) DeferredPattern(value.trim()) else ExactValuePattern(StringValue(value))
            else -> ExactValuePattern(ExpressionHelper.toValue(value))
        }
    }
}
