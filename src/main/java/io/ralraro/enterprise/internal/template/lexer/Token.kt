/*
 * One lexer token of a template string: its type, its exact text and the range it covers
 * (start and end offsets, end inclusive).
 */
package io.ralraro.enterprise.internal.template.lexer

import io.ralraro.enterprise.internal.template.TextRange

data class Token(val type: TokenType, val text: String, val range: TextRange)

enum class TokenType {
    TEXT, TEMPLATE_START, TEMPLATE_END, LOOKUP_NAME, PIPE, COLON, DEFAULT_VALUE, WHITESPACE, EOF
}
