/*
 * Pairs one consumed token with the cursor positioned after it.
 */
package io.ralraro.arazzo.internal.criterion.parser

import io.ralraro.arazzo.internal.criterion.tokenizer.Token

data class ParsedToken(val token: Token, val next: CriterionExpressionTokenCursor)
