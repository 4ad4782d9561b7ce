/*
 * A match kind that carries the message for an invalid contains operand.
 */
package io.ralraro.enterprise.internal.array

internal data class InvalidContainsOperand(val message: String) : MatchKind
