/*
 * Holds a typed literal value that is text, a boolean or a decimal number.
 */
package io.ralraro.openapi.internal.stateful

import java.math.BigDecimal

sealed interface Literal {
    data class Text(val value: String) : Literal
    data class Boolean(val value: kotlin.Boolean) : Literal
    data class Number(val value: BigDecimal) : Literal
}
