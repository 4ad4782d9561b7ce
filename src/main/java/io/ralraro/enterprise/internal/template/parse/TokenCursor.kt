/*
 * Immutable position into a token list. advance returns a new cursor and rejects negative steps.
 * Reading past the end throws IllegalStateException, which the parser turns into a diagnostic.
 */
package io.ralraro.enterprise.internal.template.parse

import io.ralraro.enterprise.internal.template.lexer.Token

data class TokenCursor(val position: Int = 0) {
    fun currentToken(tokens: List<Token>): Token =
        tokens.getOrNull(position) ?: throw IllegalStateException("Parser cursor moved past the end of the token stream")

    fun advance(step: Int = 1): TokenCursor {
        require(step >= 0) { "advance step must be >= 0" }
        return copy(position = position + step)
    }

    override fun toString(): String = "TemplateTokenCursor(position=$position)"
}
