/*
 * Pairs an example value with its source location and an optional `from` location.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleCandidate(
    val value: Any?,
    val location: SourceLocation,
    val from: SourceLocation? = null
)
