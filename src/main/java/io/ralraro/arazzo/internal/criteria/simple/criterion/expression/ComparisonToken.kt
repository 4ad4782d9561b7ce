/*
 * Comparison operators of the simple criterion syntax, each with its source symbol.
 */
package io.ralraro.arazzo.internal.criteria.simple.criterion.expression

enum class ComparisonToken(val symbol: String) {
    EQ("=="), NE("!="), LE("<="), GE(">="), LT("<"), GT(">");

    override fun toString(): String = symbol
}
