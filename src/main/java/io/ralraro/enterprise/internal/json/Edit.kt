/*
 * The verdict for each string node: Keep leaves it, and Replace substitutes the carried node.
 */
package io.ralraro.enterprise.internal.json

sealed interface Edit<out N> {
    data object Keep : Edit<Nothing>
    data class Replace<out N>(val value: N) : Edit<N>
}
