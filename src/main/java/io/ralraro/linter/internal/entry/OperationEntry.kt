/*
 * Immutable record pairing a path string and HTTP method with a swagger Operation and its
 * SourceLocation; kind defaults to PATH.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem

internal data class OperationEntry(
    val path: String,
    val method: PathItem.HttpMethod,
    val operation: Operation,
    val location: SourceLocation,
    val kind: EntryKind = EntryKind.PATH,
)
