/*
 * Records the JSON pointer where a special expression was found and its kind.
 */
package io.ralraro.enterprise.internal.specialexpression

import com.fasterxml.jackson.core.JsonPointer

data class SpecialExpressionOccurrence(val pointer: JsonPointer, val kind: SpecialExpressionKind)
