/*
 * Tokens of a simple criterion expression, each with the text range it came from.
 */
package io.ralraro.arazzo.internal.criterion.tokenizer

import io.ralraro.arazzo.internal.criteria.simple.criterion.expression.ComparisonToken
import io.ralraro.arazzo.internal.criterion.TextRange
import io.ralraro.arazzo.internal.criterion.expression.ExpressionValue
import io.ralraro.arazzo.internal.criterion.expression.LogicalOperator
import io.ralraro.arazzo.internal.criterion.expression.RuntimeOperandPath

/**
 * A closed set of token kinds that Tokenizer produces, so a parser can match them exhaustively
 * with when. Every kind exposes a range, and all but Variable store it as a constructor field.
 * Literal, Comparison, Logical, Member and Index carry an already parsed value, while Not, the
 * parentheses and End carry only their position.
 */
sealed interface Token {
    val range: TextRange

    data class Variable(val operand: RuntimeOperandPath) : Token {
        /**
         * Read from the operand on every access, so it always spans the raw runtime expression,
         * dollar sign included.
         */
        override val range: TextRange get() = operand.range
    }
    data class Literal(val value: ExpressionValue, override val range: TextRange) : Token
    data class Comparison(val operator: ComparisonToken, override val range: TextRange) : Token
    data class Logical(val operator: LogicalOperator, override val range: TextRange) : Token
    data class Member(val name: String, override val range: TextRange) : Token
    data class Index(val index: Int, override val range: TextRange) : Token
    data class Not(override val range: TextRange) : Token
    data class OpenParen(override val range: TextRange) : Token
    data class CloseParen(override val range: TextRange) : Token
    data class End(override val range: TextRange) : Token
}
