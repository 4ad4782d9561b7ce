/*
 * Pairs an OpenAPI response with the source location where it was found.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

data class LocatedResponse(
    val response: ApiResponse,
    val location: SourceLocation
)
