/*
 * Turns a criterion expression string into an ExpressionNode by tokenizing it first and then
 * handing the tokens to ExpressionBuilder. A tokenizer failure is returned unchanged, so building
 * never runs on tokens that failed.
 */
package io.ralraro.arazzo.internal.criterion.parser

import io.ralraro.arazzo.internal.expression.PathParser
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.expression.ExpressionNode
import io.ralraro.arazzo.internal.criterion.tokenizer.Tokenizer

object ExpressionParser {
    fun parse(input: String): CriterionResult<ExpressionNode> {
        return when (val tokenized = Tokenizer.tokenize(input)) {
            is CriterionResult.Failure -> tokenized
            is CriterionResult.Success -> ExpressionBuilder(
                input = input,
                tokens = tokenized.value
            ).build()
        }
    }

    /**
     * Delegates entirely to PathParser.escape, so escaping follows the path parser's rules.
     */
    fun escape(input: String): String {
        return PathParser.escape(input)
    }
}
