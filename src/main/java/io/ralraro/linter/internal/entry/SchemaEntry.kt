/*
 * Immutable record of a named schema and its SourceLocation; schema is nullable, so readers must
 * handle null.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class SchemaEntry(
    val name: String,
    val schema: Schema<*>?,
    val location: SourceLocation,
)
