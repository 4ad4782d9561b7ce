/*
 * A sealed marker interface with no members, whose implementations must share this module and
 * package.
 */
package io.ralraro.enterprise.internal.array

sealed interface MatchKind
