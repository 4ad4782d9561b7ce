/*
 * Recursive-descent parser that turns a lexer token list into a TemplateDocument made of text
 * nodes and ${...} expressions. Each step takes an immutable TokenCursor and returns a ParseResult
 * holding the value and the cursor after it, so the token list is the only shared state. An
 * expression is one or more lookup names separated by '|', then ':' and a non-blank default value,
 * then '}'. Whitespace tokens are skipped only between those parts. The first mismatch throws a
 * ParseException carrying one diagnostic, and parsing stops there with no recovery.
 */
package io.ralraro.enterprise.internal.template.parse

import io.ralraro.enterprise.internal.template.lexer.Token
import io.ralraro.enterprise.internal.template.lexer.TokenType
import io.ralraro.enterprise.internal.template.TemplateDiagnostic
import io.ralraro.enterprise.internal.template.TextRange
import io.ralraro.enterprise.internal.template.ast.TemplateDefaultValue
import io.ralraro.enterprise.internal.template.ast.TemplateDocument
import io.ralraro.enterprise.internal.template.ast.TemplateNode.TemplateExpression
import io.ralraro.enterprise.internal.template.ast.TemplateLookup
import io.ralraro.enterprise.internal.template.ast.TemplateNode
import io.ralraro.enterprise.internal.template.ast.TemplateNode.TemplateText

internal class TemplateParserImpl(private val tokens: List<Token>) {
    fun parseTemplate(): TemplateDocument {
        // Parsing starts at position 0. The token list must end with an EOF token, or the loop in
        // parseNodes runs off the end and fails with the cursor-past-end diagnostic.
        val result = parseNodes(emptyList(), TokenCursor())
        return TemplateDocument(result.value, spanOfNodes(result.value))
    }

    /**
     * Parses one node at a time and appends it until EOF is reached. The returned cursor rests on
     * the EOF token, not past it.
     */
    private fun parseNodes(nodes: List<TemplateNode>, start: TokenCursor): ParseResult<List<TemplateNode>> {
        var cursor = start
        var currentNodes = nodes

        while (!isAt(cursor, TokenType.EOF)) {
            val result = parseNode(cursor)
            cursor = result.nextCursor
            currentNodes = currentNodes + result.value
        }

        return ParseResult(currentNodes, cursor)
    }

    /**
     * Only TEXT and TEMPLATE_START may begin a node. Any other token at the top level fails at
     * that token's range.
     */
    private fun parseNode(cursor: TokenCursor): ParseResult<TemplateNode> =
        when (tokenAt(cursor).type) {
            TokenType.TEXT -> parseText(cursor)
            TokenType.TEMPLATE_START -> parseTemplateExpression(cursor)
            TokenType.EOF -> fail(cursor, "Unexpected end of template")
            else -> fail(cursor, "Unexpected token outside template expression")
        }

    private fun parseText(cursor: TokenCursor): ParseResult<TemplateText> {
        val token = expect(cursor, TokenType.TEXT, "Expected text")
        return ParseResult(TemplateText(token.value.text, token.value.range), token.nextCursor)
    }

    private fun parseTemplateExpression(cursor: TokenCursor): ParseResult<TemplateExpression> {
        val openToken = expect(cursor, TokenType.TEMPLATE_START, "Expected '\${'")
        val lookups = parseLookupNames(openToken.nextCursor)
        val defaultValue = parseDefaultValue(lookups.nextCursor)
        // The closing '}' must come directly after the default-value token, because no whitespace
        // is skipped at this point.
        val closeToken = expect(defaultValue.nextCursor, TokenType.TEMPLATE_END, "Expected '}' to close template expression")

        return ParseResult(
            TemplateExpression(
                range = TextRange(openToken.value.range.start, closeToken.value.range.end),
                lookups = lookups.value,
                defaultValue = defaultValue.value,
            ),
            closeToken.nextCursor,
        )
    }

    /**
     * At least one lookup name is required, and whitespace tokens before it are allowed.
     */
    private fun parseLookupNames(cursor: TokenCursor): ParseResult<List<TemplateLookup>> {
        val first = expect(skipWhitespace(cursor), TokenType.LOOKUP_NAME, "Expected lookup name after '\${'")
        return parseMoreLookupNames(
            start = first.nextCursor,
            found = listOf(TemplateLookup(first.value.text, first.value.range)),
        )
    }

    /**
     * Loops over '|' separators, so tokens for "a | b | c" yield lookups a, b, c in order. The
     * returned cursor has already skipped whitespace and sits on the first token that is not a
     * pipe.
     */
    private fun parseMoreLookupNames(
        start: TokenCursor,
        found: List<TemplateLookup>,
    ): ParseResult<List<TemplateLookup>> {
        var cursor = start
        var lookups = found

        while (true) {
            cursor = skipWhitespace(cursor)
            if (!isAt(cursor, TokenType.PIPE)) {
                return ParseResult(lookups, cursor)
            }

            // A '|' that is not followed, after optional whitespace, by a LOOKUP_NAME token fails
            // here.
            val lookup = expect(
                skipWhitespace(cursor.advance()),
                TokenType.LOOKUP_NAME,
                "Expected one or more lookup names after '|'",
            )
            lookups = lookups + TemplateLookup(lookup.value.text, lookup.value.range)
            cursor = lookup.nextCursor
        }
    }

    // A default value is mandatory: the lookup names must be followed by ':' and a non-blank value.
    private fun parseDefaultValue(cursor: TokenCursor): ParseResult<TemplateDefaultValue> {
        val nextCursor = skipWhitespace(cursor)
        // A '}' directly after the lookups is reported as a missing ':' and default value, at the
        // '}' token's range.
        if (isAt(nextCursor, TokenType.TEMPLATE_END)) {
            fail(nextCursor, "Expected ':' followed by a default value after lookup name(s)")
        }

        val defaultValueStart = expect(nextCursor, TokenType.COLON, "Expected ':' followed by a default value after lookup name(s)")
        val defaultValueToken = expect(
            skipWhitespace(defaultValueStart.nextCursor),
            TokenType.DEFAULT_VALUE,
            "Expected default value after ':'",
        )
        // The token text may carry surrounding whitespace. It is trimmed, and a value that is
        // empty after trimming is rejected at the token's full range.
        val text = defaultValueToken.value.text.trim()
        if (text.isEmpty()) {
            fail(defaultValueToken.value, "Expected default value after ':'")
        }

        return ParseResult(
            TemplateDefaultValue(
                raw = text,
                range = trimmedSpan(defaultValueToken.value.range, defaultValueToken.value.text),
            ),
            defaultValueToken.nextCursor,
        )
    }

    /**
     * Advances over consecutive WHITESPACE tokens and returns the input cursor unchanged when
     * there are none.
     */
    private fun skipWhitespace(cursor: TokenCursor): TokenCursor {
        var nextCursor = cursor
        while (isAt(nextCursor, TokenType.WHITESPACE)) {
            nextCursor = nextCursor.advance()
        }
        return nextCursor
    }

    /**
     * Converts the cursor's out-of-bounds IllegalStateException into a ParseException, so running
     * past the end surfaces as a diagnostic.
     */
    private fun tokenAt(cursor: TokenCursor): Token =
        try {
            cursor.currentToken(tokens)
        } catch (illegalState: IllegalStateException) {
            fail(cursor, "Parser cursor moved past the end of the token stream")
        }

    private fun isAt(cursor: TokenCursor, type: TokenType): Boolean =
        tokenAt(cursor).type == type

    /**
     * Checks the current token's type without skipping whitespace. On a match it returns the token
     * with the cursor one past it; otherwise it fails at that token's range.
     */
    private fun expect(cursor: TokenCursor, type: TokenType, message: String): ParseResult<Token> {
        val token = tokenAt(cursor)
        if (token.type != type) {
            fail(token, message)
        }

        return ParseResult(token, cursor.advance())
    }

    /**
     * Both fail overloads return Nothing, so callers can use them inside expression branches, and
     * code after a call is treated as unreachable.
     */
    private fun fail(cursor: TokenCursor, message: String): Nothing =
        throw ParseException(
            TemplateDiagnostic(
                message = message,
                range = locationAt(cursor),
            ),
        )

    private fun fail(token: Token, message: String): Nothing =
        throw ParseException(
            TemplateDiagnostic(
                message = message,
                range = token.range,
            ),
        )

    /**
     * Finds a range for diagnostics: the token at the cursor, else the last token when the cursor
     * is past the end (for example position 5 in a 3-token list), else an empty range at 0 for an
     * empty list.
     */
    private fun locationAt(cursor: TokenCursor): TextRange =
        tokens.getOrNull(cursor.position)?.range
            ?: tokens.lastOrNull()?.range
            ?: TextRange.collapsedAt(0)

    // Narrows the token's range to the non-whitespace part of its text.
    private fun trimmedSpan(range: TextRange, text: String): TextRange {
        // With range.start 10 and text "  abc ", firstNonWhitespace is 2 and lastNonWhitespace is
        // 4, giving TextRange(12, 14). An all-whitespace text gives an empty range at 10 +
        // text.length.
        val firstNonWhitespace = text.indexOfFirst { !it.isWhitespace() }
        if (firstNonWhitespace == -1) {
            return TextRange.collapsedAt(range.start + text.length)
        }

        val lastNonWhitespace = text.indexOfLast { !it.isWhitespace() }
        return TextRange(
            start = range.start + firstNonWhitespace,
            end = range.start + lastNonWhitespace,
        )
    }

    /**
     * Spans from the first node's start to the last node's end. With no nodes, as when the stream
     * holds only EOF, it falls back to the first token's range, then to an empty range at 0.
     */
    private fun spanOfNodes(nodes: List<TemplateNode>): TextRange {
        if (nodes.isNotEmpty()) {
            return TextRange(nodes.first().range.start, nodes.last().range.end)
        }
        if (tokens.isNotEmpty()) {
            return tokens.first().range
        }
        return TextRange.collapsedAt(0)
    }
}
