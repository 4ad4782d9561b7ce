/*
 * Holds one Swagger request body with its operation and source location, and as a data class
 * compares equal when all three fields match.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.entry.OperationEntry
import io.swagger.v3.oas.models.parameters.RequestBody

internal data class RequestBodyEntry(
    val operation: OperationEntry,
    val requestBody: RequestBody,
    val location: SourceLocation
)
