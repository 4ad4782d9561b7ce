/*
 * Pairs an OpenAPI schema with the source location where it was found.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

data class LocatedInlineSchema(
    val schema: Schema<*>,
    val location: SourceLocation
)
