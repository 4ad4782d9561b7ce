/*
 * The outcome of resolving a link expression: nothing was asked for, a value was found, or a
 * reason why none could be used.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.value.Value

sealed interface ExpressionResolution {
    data object None : ExpressionResolution
    data class Resolved(val value: Value) : ExpressionResolution
    data class Unresolved(val reason: String) : ExpressionResolution
}
