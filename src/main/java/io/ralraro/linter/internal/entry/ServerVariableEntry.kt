/*
 * Immutable record of one swagger ServerVariable, keyed by its server URL and variable name, with
 * a SourceLocation.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.servers.ServerVariable

internal data class ServerVariableEntry(
    val serverUrl: String,
    val variableName: String,
    val variable: ServerVariable,
    val location: SourceLocation,
)
