/*
 * Immutable record holding a server URL string with its SourceLocation.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.model.SourceLocation

internal data class ServerEntry(
    val url: String,
    val location: SourceLocation,
)
