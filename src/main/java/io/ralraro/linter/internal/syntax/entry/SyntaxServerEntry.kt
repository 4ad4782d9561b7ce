/*
 * Holds one server's nullable url, its source location and its variable entries.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

internal data class SyntaxServerEntry(
    val url: String?,
    val location: SourceLocation,
    val variables: List<SyntaxServerVariableEntry>
)
