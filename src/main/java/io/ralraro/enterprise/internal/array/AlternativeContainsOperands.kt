/*
 * Declares a private MatchKind that carries a list of alternative MatchKind values.
 */
package io.ralraro.enterprise.internal.array

private data class AlternativeContainsOperands(val alternatives: List<MatchKind>): MatchKind
