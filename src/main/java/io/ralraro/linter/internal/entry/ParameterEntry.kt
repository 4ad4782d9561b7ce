/*
 * Immutable record of one swagger Parameter with its owner type, path, nullable HTTP method and
 * SourceLocation; the optional from location defaults to null.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

internal data class ParameterEntry(
    val ownerType: OwnerType,
    val path: String,
    val method: PathItem.HttpMethod?,
    val parameter: Parameter,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
