/*
 * Base of the runtime expression references: holds the expression text they stand for.
 */
package io.ralraro.arazzo.internal.expression

open class ExpressionNode(val expression: String) {
    override fun toString(): String = expression
}
