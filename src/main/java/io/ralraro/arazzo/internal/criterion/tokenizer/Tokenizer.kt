/*
 * Splits a simple criterion expression into tokens: runtime expressions ($statusCode,
 * $response.body#/id, $steps.a.outputs.b), [n] indexes and .member accesses after them, literals
 * (numbers, 'quoted' or "quoted" strings, true, false, null), comparisons (== != < <= > >=), && ||,
 * ! and parentheses. The list always ends with an End token.
 */
package io.ralraro.arazzo.internal.criterion.tokenizer

import io.ralraro.arazzo.internal.criteria.simple.criterion.expression.ComparisonToken
import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.TextRange
import io.ralraro.arazzo.internal.criterion.expression.ExpressionValue
import io.ralraro.arazzo.internal.criterion.expression.LogicalOperator
import io.ralraro.arazzo.internal.criterion.expression.RuntimeOperandPath

/**
 * Walks the input once with a cursor, tests each position against a fixed order of cases and
 * appends one token per match. Bare words, member names and runtime expressions all end where scan
 * stops, so none of them holds whitespace or a STOP character. The first malformed construct
 * returns a Failure with one diagnostic at its start offset, and the tokens gathered so far are
 * dropped.
 */
object Tokenizer {
    /**
     * Characters that end a scanned word; '.' and '#' are not among them, so $response.body#/id
     * scans as one word.
     */
    private const val STOP = "()!=<>&|[]'\""
    /**
     * Optional minus, digits, optional fraction and exponent: -1.5e3 matches, while .5 or 1. does
     * not and fails as an unexpected token.
     */
    private val number = Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")

    fun tokenize(input: String): CriterionResult<List<Token>> {
        val tokens = mutableListOf<Token>()
        var i = 0
        fun fail(message: String, at: Int) = CriterionResult.Failure(
            listOf(CriterionExpressionDiagnostic(message, TextRange.at(at), input))
        )
        while (i < input.length) {
            val c = input[i]
            // At most two characters from i; at the last character it holds only one, so a lone
            // trailing & or | can never form a logical operator.
            val two = input.substring(i, minOf(i + 2, input.length))
            val comparison = ComparisonToken.entries.firstOrNull { two.startsWith(it.symbol) }
            val logical = LogicalOperator.entries.firstOrNull { two == it.symbol }
            when {
                c.isWhitespace() -> { i++; continue }
                comparison != null -> {
                    tokens.add(Token.Comparison(comparison, TextRange(i, i + comparison.symbol.length)))
                    i += comparison.symbol.length
                }
                logical != null -> { tokens.add(Token.Logical(logical, TextRange(i, i + 2))); i += 2 }
                c == '!' -> { tokens.add(Token.Not(TextRange(i, i + 1))); i++ }
                c == '(' -> { tokens.add(Token.OpenParen(TextRange(i, i + 1))); i++ }
                c == ')' -> { tokens.add(Token.CloseParen(TextRange(i, i + 1))); i++ }
                c == '[' -> {
                    // end > 0 rules out the -1 of a missing ']'.
                    val end = input.indexOf(']', i)
                    // The text between the brackets is trimmed, so "[ 2 ]" at offset 0 gives
                    // Index(2) with range 0 to 5.
                    val index = if (end > 0) input.substring(i + 1, end).trim().toIntOrNull() else null
                    if (index == null) return fail("Expected a numeric index in brackets", i)
                    tokens.add(Token.Index(index, TextRange(i, end + 1)))
                    i = end + 1
                }
                // A dot is a member access only directly after an Index; elsewhere it stays inside
                // the scanned word, as in $steps.a.outputs.b.
                c == '.' && tokens.lastOrNull() is Token.Index -> {
                    val end = scan(input, i + 1)
                    if (end == i + 1) return fail("Expected a member name after '.'", i)
                    tokens.add(Token.Member(input.substring(i + 1, end), TextRange(i, end)))
                    i = end
                }
                c == '\'' || c == '"' -> {
                    // The literal ends at the next quote of the same kind, so the other kind may
                    // appear inside it.
                    val end = input.indexOf(c, i + 1)
                    if (end < 0) return fail("Unterminated string literal", i)
                    val raw = input.substring(i, end + 1)
                    // Keeps the raw text with its quotes and the unquoted content: 'ab' gives raw
                    // 'ab' and value ab.
                    tokens.add(Token.Literal(ExpressionValue.StringValue(raw, raw.substring(1, raw.length - 1)), TextRange(i, end + 1)))
                    i = end + 1
                }
                c == '$' -> {
                    val end = scan(input, i + 1)
                    // A '$' followed directly by whitespace, a STOP character or the end has
                    // nothing to scan.
                    if (end == i + 1) return fail("Expected a runtime expression after '$'", i)
                    tokens.add(Token.Variable(operand(input.substring(i, end), TextRange(i, end))))
                    i = end
                }
                else -> {
                    val end = scan(input, i)
                    if (end == i) return fail("Unexpected character '$c'", i)
                    val word = input.substring(i, end)
                    // Keywords match exactly and case-sensitively before the number pattern is
                    // tried; a number keeps its original text.
                    val value = when {
                        word == "true" -> ExpressionValue.BooleanValue(true)
                        word == "false" -> ExpressionValue.BooleanValue(false)
                        word == "null" -> ExpressionValue.NullValue
                        number.matches(word) -> ExpressionValue.NumberValue(word)
                        else -> return fail("Unexpected token '$word'", i)
                    }
                    tokens.add(Token.Literal(value, TextRange(i, end)))
                    i = end
                }
            }
        }
        // Added even for empty or whitespace-only input, so the list is never empty.
        tokens.add(Token.End(TextRange.at(input.length)))
        return CriterionResult.Success(tokens)
    }

    /**
     * The first index at or after from that is whitespace, a STOP character or the input length;
     * equal to from when nothing can be scanned.
     */
    private fun scan(input: String, from: Int): Int {
        var end = from
        while (end < input.length && !input[end].isWhitespace() && input[end] !in STOP) end++
        return end
    }

    /**
     * For $steps.a.outputs.b#/id this gives root steps, segments a, outputs, b and pointer /id;
     * dots after '#' are not split, empty parts from doubled dots are dropped, and a body that
     * starts with '#' leaves root empty.
     */
    private fun operand(raw: String, range: TextRange): RuntimeOperandPath {
        val body = raw.removePrefix("$")
        val hash = body.indexOf('#')
        val path = if (hash >= 0) body.substring(0, hash) else body
        val parts = path.split('.').filter { it.isNotEmpty() }
        return RuntimeOperandPath(
            raw = raw,
            root = parts.firstOrNull() ?: "",
            segments = parts.drop(1),
            pointer = if (hash >= 0) body.substring(hash + 1) else null,
            range = range
        )
    }
}
