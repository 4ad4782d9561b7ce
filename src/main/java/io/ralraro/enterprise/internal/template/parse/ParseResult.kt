/*
 * Pairs a parsed value with the cursor just past the tokens it consumed.
 */
package io.ralraro.enterprise.internal.template.parse

data class ParseResult<out T>(val value: T, val nextCursor: TokenCursor) {
    override fun toString(): String = "Parsed(value=$value, next=$nextCursor)"
}
