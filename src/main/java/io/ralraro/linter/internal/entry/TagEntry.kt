/*
 * Immutable record of a tag's name, optional description and source location.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation

internal data class TagEntry(
    val name: String,
    val description: String?,
    val location: SourceLocation,
)
