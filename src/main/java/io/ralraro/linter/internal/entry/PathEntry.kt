/*
 * Immutable record pairing a path string with its swagger PathItem and a SourceLocation.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

internal data class PathEntry(
    val path: String,
    val pathItem: PathItem,
    val location: SourceLocation,
)
