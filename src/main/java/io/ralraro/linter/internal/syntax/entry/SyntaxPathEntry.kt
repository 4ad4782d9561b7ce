/*
 * Pairs a path string with its source location.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

internal data class SyntaxPathEntry(
    val path: String,
    val location: SourceLocation
)
