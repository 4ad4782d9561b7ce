/*
 * The lexer for "${name|name:default}" templates. Outside an expression everything up to the next
 * "${" is one TEXT token. Inside, lookup names, '|', ':' and whitespace are tokens of their own, and
 * after ':' the default value runs up to the '}' that closes the expression; braces, brackets and
 * quoted strings inside it nest, so JSON defaults such as {"a":1} stay whole. The list always ends
 * with EOF; '{' or '$' where a lookup name belongs fails with a diagnostic.
 */
package io.ralraro.enterprise.internal.template.scan

import io.ralraro.enterprise.internal.template.TemplateDiagnostic
import io.ralraro.enterprise.internal.template.TemplateResult
import io.ralraro.enterprise.internal.template.TextRange
import io.ralraro.enterprise.internal.template.lexer.Token
import io.ralraro.enterprise.internal.template.lexer.TokenType

object InterpolationParser {
    fun parse(input: String): TemplateResult<List<Token>> {
        val tokens = mutableListOf<Token>()
        fun add(type: TokenType, start: Int, end: Int) {
            tokens.add(Token(type, input.substring(start, end), TextRange(start, end - 1)))
        }

        var i = 0
        var inside = false
        while (i < input.length) {
            val start = i
            val c = input[i]
            if (!inside) {
                if (input.startsWith("\${", i)) {
                    add(TokenType.TEMPLATE_START, i, i + 2)
                    i += 2
                    inside = true
                    continue
                }
                while (i < input.length && !input.startsWith("\${", i)) i++
                add(TokenType.TEXT, start, i)
                continue
            }
            when {
                c == '}' -> { add(TokenType.TEMPLATE_END, i, ++i); inside = false }
                c == '|' -> add(TokenType.PIPE, i, ++i)
                c.isWhitespace() -> {
                    while (i < input.length && input[i].isWhitespace()) i++
                    add(TokenType.WHITESPACE, start, i)
                }
                c == ':' -> {
                    add(TokenType.COLON, i, ++i)
                    while (i < input.length && input[i].isWhitespace()) i++
                    if (i > start + 1) add(TokenType.WHITESPACE, start + 1, i)
                    val valueStart = i
                    i = endOfDefault(input, i)
                    if (i > valueStart) add(TokenType.DEFAULT_VALUE, valueStart, i)
                }
                c == '{' || c == '$' -> return TemplateResult.Failure(
                    listOf(TemplateDiagnostic("Unexpected character '$c' in template expression", TextRange(i, i)))
                )
                else -> {
                    while (i < input.length && input[i] !in "|:}{$" && !input[i].isWhitespace()) i++
                    add(TokenType.LOOKUP_NAME, start, i)
                }
            }
        }
        tokens.add(Token(TokenType.EOF, "", TextRange.collapsedAt(input.length)))
        return TemplateResult.Success(tokens)
    }

    // The offset of the '}' that closes the expression (or the end of input), skipping nested
    // brackets and quoted strings with their escapes.
    private fun endOfDefault(input: String, from: Int): Int {
        var depth = 0
        var quote: Char? = null
        var i = from
        while (i < input.length) {
            val c = input[i]
            when {
                quote != null -> if (c == '\\') i++ else if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == '{' || c == '[' -> depth++
                c == '}' && depth == 0 -> return i
                c == '}' || c == ']' -> depth--
            }
            i++
        }
        return input.length
    }
}
