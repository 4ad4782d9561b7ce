/*
 * Records a server variable's name, optional default and optional enum values with location.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

/**
 * A null enumValues stays distinct from an empty list.
 */
internal data class SyntaxServerVariableEntry(
    val name: String,
    val defaultValue: String?,
    val enumValues: List<String>?,
    val location: SourceLocation
)
