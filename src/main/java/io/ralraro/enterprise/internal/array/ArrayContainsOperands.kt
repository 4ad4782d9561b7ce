/*
 * Wraps a list of Values as one kind of MatchKind.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.value.Value

internal data class ArrayContainsOperands(val values: List<Value>) : MatchKind
