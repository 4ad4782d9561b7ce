/*
 * Holds one parameter's extracted fields; name, in, style and explode are nullable, so entries may
 * lack them.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

/**
 * The `in` field is backquoted because in is a Kotlin keyword.
 */
internal data class SyntaxParameterEntry(
    val name: String?,
    val `in`: String?,
    val style: String?,
    val explode: Boolean?,
    val isBooleanSchema: Boolean,
    val isArraySchema: Boolean,
    val location: SourceLocation
)
