/*
 * Public entry point that runs a fresh parser over the tokens and wraps the document in Success.
 * The first ParseException becomes a Failure holding its single diagnostic.
 */
package io.ralraro.enterprise.internal.template.parse

import io.ralraro.enterprise.internal.template.lexer.Token
import io.ralraro.enterprise.internal.template.TemplateResult
import io.ralraro.enterprise.internal.template.ast.TemplateDocument

object TemplateParser {
    fun parse(tokens: List<Token>): TemplateResult<TemplateDocument> =
        try {
            TemplateResult.Success(TemplateParserImpl(tokens).parseTemplate())
        } catch (parseException: ParseException) {
            TemplateResult.Failure(listOf(parseException.error))
        }
}
