/*
 * Binds a Swagger Example model to the SourceLocation where it sits.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.examples.Example

internal data class LocatedExample(
    val example: Example,
    val location: SourceLocation
)
