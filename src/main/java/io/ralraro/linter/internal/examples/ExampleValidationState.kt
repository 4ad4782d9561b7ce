/*
 * Carries a mutable set of integer pairs that are recorded as seen.
 */
package io.ralraro.linter.internal.examples

internal data class ExampleValidationState(
    val seen: MutableSet<Pair<Int, Int>> = mutableSetOf()
)
