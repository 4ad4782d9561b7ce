/*
 * Holds one Swagger response with its operation, its status code held as a String rather than a
 * number, and its source location.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.entry.OperationEntry
import io.swagger.v3.oas.models.responses.ApiResponse

internal data class ResponseEntry(
    val operation: OperationEntry,
    val statusCode: String,
    val response: ApiResponse,
    val location: SourceLocation
)
