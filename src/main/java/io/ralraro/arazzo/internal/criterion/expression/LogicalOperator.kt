/*
 * Logical operators for joining criterion conditions, each paired with its source symbol.
 */
package io.ralraro.arazzo.internal.criterion.expression

enum class LogicalOperator(val symbol: String) {
    AND("&&"),
    OR("||")
}
