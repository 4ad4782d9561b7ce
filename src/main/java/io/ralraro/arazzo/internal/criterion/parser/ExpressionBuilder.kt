/*
 * Builds the ExpressionNode tree from the tokens by recursive descent. || binds loosest, then &&,
 * then ! and comparisons; both logical operators group to the left. "!x" becomes a GroupNode.
 * The first syntax error ends building with one diagnostic.
 */
package io.ralraro.arazzo.internal.criterion.parser

import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.expression.ExpressionNode
import io.ralraro.arazzo.internal.criterion.expression.LogicalOperator
import io.ralraro.arazzo.internal.criterion.tokenizer.Token

/**
 * input is used only to quote the offending source text in diagnostics.
 */
class ExpressionBuilder(private val input: String, private val tokens: List<Token>) {
    /**
     * Parses a full OR-level expression, then requires the next token to be End. For example, "a
     * == 1 )" fails at ')'.
     */
    fun build(): CriterionResult<ExpressionNode> = try {
        val parsed = logical(CriterionExpressionTokenCursor(), LogicalOperator.OR)
        val rest = next(parsed.next)
        if (rest.token !is Token.End) error(rest.token, "Unexpected token after the end of the expression")
        CriterionResult.Success(parsed.value)
    } catch (e: ParseException) {
        CriterionResult.Failure(listOf(e.error))
    }

    /**
     * One routine serves both levels: at OR its operands are AND chains, and at AND they are unary
     * terms. The loop folds to the left, so a || b || c becomes ((a || b) || c). It stops at the
     * first token that is not this operator and leaves that token for the caller.
     */
    private fun logical(cursor: CriterionExpressionTokenCursor, operator: LogicalOperator): Parsed<ExpressionNode> {
        fun operand(at: CriterionExpressionTokenCursor) =
            if (operator == LogicalOperator.OR) logical(at, LogicalOperator.AND) else unary(at)
        var result = operand(cursor)
        while (true) {
            val token = next(result.next)
            if (token.token !is Token.Logical || token.token.operator != operator) return result
            val right = operand(token.next)
            result = Parsed(ExpressionNode.LogicalNode(result.value, right.value, operator), right.next)
        }
    }

    /**
     * "!" takes the whole following unary term, comparison included, so "!a == b" means !(a == b).
     */
    private fun unary(cursor: CriterionExpressionTokenCursor): Parsed<ExpressionNode> {
        val token = next(cursor)
        if (token.token is Token.Not) {
            val inner = unary(token.next)
            return Parsed(ExpressionNode.GroupNode(inner.value), inner.next)
        }
        // operand starts again from cursor, so the token read above serves only as lookahead.
        val left = operand(cursor)
        val op = next(left.next)
        // Without a comparison operator the lone operand stands as the term, which allows a bare
        // variable or literal. Comparisons do not chain: in "a < b < c" the second '<' is left
        // over and build reports it as unexpected.
        if (op.token !is Token.Comparison) return left
        val right = operand(op.next)
        return Parsed(ExpressionNode.ComparisonNode(left.value, right.value, op.token.operator), right.next)
    }

    private fun operand(cursor: CriterionExpressionTokenCursor): Parsed<ExpressionNode> {
        val token = next(cursor)
        return when (val t = token.token) {
            is Token.OpenParen -> {
                // Parenthesised content is parsed again from the OR level, and no wrapper node is
                // returned, so "(a)" and "a" give the same tree.
                val inner = logical(token.next, LogicalOperator.OR)
                val close = next(inner.next)
                if (close.token !is Token.CloseParen) error(close.token, "Expected ')'")
                Parsed(inner.value, close.next)
            }
            is Token.Literal -> Parsed(ExpressionNode.LiteralNode(t.value), token.next)
            is Token.Variable -> postfix(Parsed(ExpressionNode.VariableNode(t.operand), token.next))
            else -> error(t, "Expected a runtime expression, a literal or '('")
        }
    }

    /**
     * Member and index accessors are applied left to right after a variable only. For example,
     * $x.a[0] becomes IndexNode(MemberNode(VariableNode, a), 0).
     */
    private fun postfix(start: Parsed<ExpressionNode>): Parsed<ExpressionNode> {
        var result = start
        while (true) {
            val token = next(result.next)
            result = when (val t = token.token) {
                is Token.Index -> Parsed(ExpressionNode.IndexNode(result.value, t.index), token.next)
                is Token.Member -> Parsed(ExpressionNode.MemberNode(result.value, t.name), token.next)
                else -> return result
            }
        }
    }

    /**
     * Pairs the current token with the advanced cursor. The position moves only when a caller
     * adopts the returned next.
     */
    private fun next(cursor: CriterionExpressionTokenCursor): ParsedToken =
        ParsedToken(cursor.currentToken(tokens), cursor.advance())

    /**
     * Quotes the source text under the token's range, or "end of expression" for End, then throws
     * to abort the whole build.
     */
    private fun error(token: Token, message: String): Nothing {
        val found = if (token is Token.End) "end of expression" else "'${input.substring(token.range.start, token.range.end)}'"
        throw ParseException(CriterionExpressionDiagnostic("$message, found $found", token.range, input))
    }
}
