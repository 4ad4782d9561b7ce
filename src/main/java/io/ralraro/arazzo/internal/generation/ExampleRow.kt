/*
 * One value a step asks for: its name, what it must look like (a Pattern, a value or pattern text
 * that ParsedPattern reads, or a ResolvableSource that supplies its own request), the expression
 * it is known by, and the callback that turns the row resolved for it into a binding.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.matching.ResponseValue

internal data class ExampleRow(
    val name: String,
    val value: Any,
    val expression: String,
    val transform: (ResponseValue) -> Result<ArgumentBinding>
)
