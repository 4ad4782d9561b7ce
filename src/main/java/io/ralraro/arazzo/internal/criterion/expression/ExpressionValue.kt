/*
 * Literal values that a criterion expression can hold.
 */
package io.ralraro.arazzo.internal.criterion.expression

sealed interface ExpressionValue {
    /**
     * Keeps the number as its source text; nothing here parses it.
     */
    data class NumberValue(val raw: String) : ExpressionValue
    /**
     * raw keeps the text as written, while value holds the string content separately.
     */
    data class StringValue(val raw: String, val value: String) : ExpressionValue
    data class BooleanValue(val value: Boolean) : ExpressionValue
    data object NullValue : ExpressionValue
}
