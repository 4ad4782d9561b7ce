/*
 * Holds a tag's nullable name and description with its source location.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

internal data class SyntaxTagEntry(
    val name: String?,
    val description: String?,
    val location: SourceLocation
)
