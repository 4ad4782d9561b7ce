/*
 * An immutable position in a token list: advance returns a new cursor, so a saved cursor keeps its
 * position.
 */
package io.ralraro.arazzo.internal.criterion.parser

import io.ralraro.arazzo.internal.criterion.tokenizer.Token

data class CriterionExpressionTokenCursor(
    val position: Int = 0
) {
    /**
     * Indexes the list directly, so a position past the end throws IndexOutOfBoundsException.
     */
    fun currentToken(tokens: List<Token>): Token {
        return tokens[position]
    }

    fun advance(n: Int = 1): CriterionExpressionTokenCursor = copy(position = position + n)
}
