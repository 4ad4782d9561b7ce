/*
 * Holds one operation's extracted fields; being a data class, entries compare equal only when
 * every field, location included, matches.
 */
package io.ralraro.linter.internal.syntax.entry

import io.ralraro.linter.internal.model.SourceLocation

/**
 * hasSecurityField is kept apart from securityRequirementNames, so an empty nested list can be
 * told from an absent field.
 */
internal data class SyntaxOperationEntry(
    val path: String,
    val method: String,
    val operationId: String?,
    val tags: List<String>,
    val responseCodes: List<String>,
    val location: SourceLocation,
    val hasSecurityField: Boolean,
    val securityRequirementNames: List<List<String>>,
    val parameters: List<SyntaxParameterEntry>
)
