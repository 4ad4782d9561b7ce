/*
 * Binds a Swagger Schema of any type to the SourceLocation where it sits.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class LocatedSchema(
    val schema: Schema<*>,
    val location: SourceLocation
)
